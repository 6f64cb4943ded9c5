/*
 * Holds the one-line state accessors and the restart entry points that the ledger app's
 * composables call. Each setter writes a new value into a Compose snapshot state, so any
 * composable that read that state is scheduled to recompose. Each reader returns the current
 * value, and a read made during composition subscribes the caller to later writes. The restart
 * functions receive a composable's original arguments plus its change masks, a composer and a
 * force value. They call DaybookApp, AuthenticatedLedger or PageContent again with the same
 * arguments in the same order, with the composer moved ahead of the masks. Nothing is stored here;
 * every function works only on what it is handed.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserSessionSnapshot
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.LedgerNotice
import com.valtavia.daybook.ui.screens.OnelCreditsUiState
import com.valtavia.daybook.ui.screens.ShopProfileDefaultsState
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import java.time.LocalDate
import kotlinx.coroutines.Job
import org.json.JSONObject

// Small state setters and readers used by the app's composable lambdas.

internal fun `DaybookApp$lambda$11`(state: MutableState<AccessGate>, gate: AccessGate) {
    // Swaps the access gate held by the app; every composable that read this state sees the new
    // gate when it next recomposes.
    state.value = gate
}

internal fun `DaybookApp$lambda$14`(state: MutableState<String>, value: String) {
    // Overwrites the whole string; callers pass the complete new text, not a fragment to append.
    state.value = value
}

internal fun `DaybookApp$lambda$23`(state: MutableState<Job>, job: Job) {
    // Stores the job handle so later code can reach it through the state; the previous Job is
    // overwritten here, and this setter does not cancel it.
    state.value = job
}

private fun `DaybookApp$lambda$26`(state: MutableIntState, value: Int) {
    // MutableIntState keeps the value as a primitive Int, so writing intValue does not box the
    // number.
    state.intValue = value
}

/**
 * Returns the current notice list; when called during composition, the caller will recompose
 * whenever a new list is written.
 */
private fun `AuthenticatedLedger$lambda$106$0$23`(state: State<List<LedgerNotice>>): List<LedgerNotice> =
    state.value

internal fun `AuthenticatedLedger$lambda$106$0$24`(state: State<Set<String>>): Set<String> =
    state.value

/**
 * Returns the stored callback itself rather than calling it; the caller must invoke it with a set
 * of strings to act.
 */
internal fun `AuthenticatedLedger$lambda$106$0$25`(
    state: State<(Set<String>) -> Unit>,
): (Set<String>) -> Unit = state.value

private fun `AuthenticatedLedger$lambda$106$0$27`(state: State<OnelCreditsUiState>): OnelCreditsUiState =
    state.value

private fun `AuthenticatedLedger$lambda$4`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$14`(
    state: MutableState<ShopProfileDefaultsState>,
    profileDefaults: ShopProfileDefaultsState,
) {
    // The profile defaults are replaced as one object, so readers never see a mix of old and new
    // fields through this state.
    state.value = profileDefaults
}

private fun `AuthenticatedLedger$lambda$17`(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * LocalDate is immutable, so selecting a different day always means writing a new value here.
 */
private fun `AuthenticatedLedger$lambda$32`(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

/**
 * This reader and the ones below it, up to the sync-state reader, each return the latest snapshot
 * of one ledger data set without copying or filtering it.
 */
private fun `AuthenticatedLedger$lambda$35`(state: State<LedgerSummary>): LedgerSummary = state.value

private fun `AuthenticatedLedger$lambda$36`(state: State<List<CustomerBalance>>): List<CustomerBalance> =
    state.value

private fun `AuthenticatedLedger$lambda$37`(state: State<List<LedgerActivity>>): List<LedgerActivity> =
    state.value

/**
 * Has the same signature as the next reader; the two read different State objects handed in by the
 * caller.
 */
private fun `AuthenticatedLedger$lambda$38`(state: State<List<DocumentEntity>>): List<DocumentEntity> =
    state.value

private fun `AuthenticatedLedger$lambda$39`(state: State<List<DocumentEntity>>): List<DocumentEntity> =
    state.value

private fun `AuthenticatedLedger$lambda$40`(state: State<List<CustomerListItem>>): List<CustomerListItem> =
    state.value

private fun `AuthenticatedLedger$lambda$41`(state: State<List<OpeningAccount>>): List<OpeningAccount> =
    state.value

private fun `AuthenticatedLedger$lambda$42`(state: State<List<CollectionRecord>>): List<CollectionRecord> =
    state.value

private fun `AuthenticatedLedger$lambda$43`(state: State<List<PendingChangeEntity>>): List<PendingChangeEntity> =
    state.value

/**
 * This count comes from a plain State<Int>, so it arrives boxed, unlike the values written by the
 * MutableIntState setters in this file.
 */
private fun `AuthenticatedLedger$lambda$44`(state: State<Int>): Int = state.value

/**
 * Returns the whole sync state entity; callers pick the fields they need from it.
 */
private fun `AuthenticatedLedger$lambda$45`(state: State<SyncStateEntity>): SyncStateEntity = state.value

internal fun `AuthenticatedLedger$lambda$48`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$51`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$58`(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun `AuthenticatedLedger$lambda$61`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$70`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$82`(state: MutableState<String>, value: String) {
    state.value = value
}

private fun `AuthenticatedLedger$lambda$85`(state: MutableLongState, value: Long) {
    // MutableLongState holds the value as a primitive Long, so longValue writes do not box it.
    state.longValue = value
}

internal fun `AuthenticatedLedger$lambda$88`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$91`(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun `AuthenticatedLedger$lambda$97`(state: MutableState<JSONObject>, value: JSONObject) {
    // Stores the JSONObject reference as it is; editing that object in place later does not write
    // the state, so readers are not notified of such edits.
    state.value = value
}

private fun `AuthenticatedLedger$lambda$99`(
    state: State<List<EffectiveDocumentEvidence>>,
): List<EffectiveDocumentEvidence> = state.value

// Restart entry points: re-run the composable with refreshed change flags.

private fun `AuthenticatedLedger$lambda$107`(
    api: DaybookApi,
    sessionStore: SecureSessionStore,
    deviceKeyStore: DeviceKeyStore,
    licenseVerifier: LicenseVerifier,
    restoredUser: RestoredUser,
    onSessionChanged: (RestoredUser?) -> Unit,
    onOpenPurchase: () -> Unit,
    kakaoEnabled: Boolean,
    onKakaoLogin: () -> Unit,
    exitRequested: Boolean,
    onLoggedOut: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
): Unit {
    // changed or 1 sets the lowest bit of the first mask, so changed = 0b0110 becomes 0b0111
    // before updateChangedFlags rewrites it. changed1 goes through updateChangedFlags without that
    // bit.
    AuthenticatedLedger(
        api, sessionStore, deviceKeyStore, licenseVerifier, restoredUser, onSessionChanged, onOpenPurchase,
        kakaoEnabled, onKakaoLogin, exitRequested, onLoggedOut,
        composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1),
    )
}

private fun `AuthenticatedLedger$lambda$73`(
    api: DaybookApi,
    sessionStore: SecureSessionStore,
    deviceKeyStore: DeviceKeyStore,
    licenseVerifier: LicenseVerifier,
    restoredUser: RestoredUser,
    onSessionChanged: (RestoredUser?) -> Unit,
    onOpenPurchase: () -> Unit,
    kakaoEnabled: Boolean,
    onKakaoLogin: () -> Unit,
    exitRequested: Boolean,
    onLoggedOut: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Same call shape as the restart above: the eleven arguments in order, then the composer, then
    // two masks, with bit 0 set only in the first.
    AuthenticatedLedger(
        api, sessionStore, deviceKeyStore, licenseVerifier, restoredUser, onSessionChanged, onOpenPurchase,
        kakaoEnabled, onKakaoLogin, exitRequested, onLoggedOut,
        composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1),
    )
}

private fun `AuthenticatedLedger$lambda$76`(
    api: DaybookApi,
    sessionStore: SecureSessionStore,
    deviceKeyStore: DeviceKeyStore,
    licenseVerifier: LicenseVerifier,
    restoredUser: RestoredUser,
    onSessionChanged: (RestoredUser?) -> Unit,
    onOpenPurchase: () -> Unit,
    kakaoEnabled: Boolean,
    onKakaoLogin: () -> Unit,
    exitRequested: Boolean,
    onLoggedOut: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Identical body again; any change to AuthenticatedLedger's parameter list has to be made in
    // all three of these restart functions.
    AuthenticatedLedger(
        api, sessionStore, deviceKeyStore, licenseVerifier, restoredUser, onSessionChanged, onOpenPurchase,
        kakaoEnabled, onKakaoLogin, exitRequested, onLoggedOut,
        composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1),
    )
}

/**
 * DaybookApp takes four value parameters, so one change mask is enough, and it travels alongside
 * the separate defaults mask.
 */
private fun `DaybookApp$lambda$31`(
    flag: Boolean,
    action: () -> Unit,
    otherFlag: Boolean,
    otherAction: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit {
    // The defaults mask is passed through unchanged.
    DaybookApp(flag, action, otherFlag, otherAction, composer, updateChangedFlags(changed or 1), defaults)
}

/**
 * Carries all thirty-two PageContent value parameters and four change masks; the argument order
 * must match PageContent exactly, because many neighbouring parameters share a type.
 */
private fun `PageContent$lambda$7`(
    api: DaybookApi,
    page: Page,
    taxFormState: TaxFormWorkspaceState,
    incomeTaxState: IncomeTaxFormWorkspaceState,
    vatPreviewState: JoytaxVatPreviewState,
    summary: LedgerSummary,
    balances: List<CustomerBalance>,
    activities: List<LedgerActivity>,
    documents: List<DocumentEntity>,
    attachedDocuments: List<DocumentEntity>,
    customers: List<CustomerListItem>,
    openingAccounts: List<OpeningAccount>,
    collections: List<CollectionRecord>,
    pendingChanges: List<PendingChangeEntity>,
    repository: LedgerRepository,
    receiptRepository: ReceiptAttachmentRepository,
    recurringRepository: RecurringTemplateCreateRepository,
    sessionStore: SecureSessionStore,
    healthMessage: String,
    isSyncing: Boolean,
    offlineWriteCount: Int,
    syncState: SyncStateEntity,
    repairScopeKey: String,
    enrollment: EnrollmentSnapshot,
    session: UserSessionSnapshot,
    kakaoEnabled: Boolean,
    repairResetHandoffError: String,
    onPageSelected: (Page) -> Unit,
    onKakaoLogin: () -> Unit,
    onManualSync: () -> Unit,
    onMessage: (String) -> Unit,
    onError: (String) -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    composer: Composer,
    force: Int,
): Unit {
    // Only changed gets bit 0 set; changed1 through changed3 pass through updateChangedFlags
    // alone, and the composer again sits ahead of the four masks.
    PageContent(
        api, page, taxFormState, incomeTaxState, vatPreviewState, summary, balances, activities, documents,
        attachedDocuments, customers, openingAccounts, collections, pendingChanges,
        repository, receiptRepository, recurringRepository, sessionStore, healthMessage, isSyncing,
        offlineWriteCount, syncState, repairScopeKey, enrollment, session, kakaoEnabled, repairResetHandoffError,
        onPageSelected, onKakaoLogin, onManualSync, onMessage, onError,
        composer, updateChangedFlags(changed or 1),
        updateChangedFlags(changed1), updateChangedFlags(changed2),
        updateChangedFlags(changed3),
    )
}
