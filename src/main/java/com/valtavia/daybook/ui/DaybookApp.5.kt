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
