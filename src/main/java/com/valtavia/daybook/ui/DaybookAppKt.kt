/*
 * Provides the helpers behind the signed-in ledger screen. A mode change goes through
 * authenticatedLedgerSelectAssistantMode, which updates the in-memory mode string and the per-user
 * preference together. The three route helpers at the end give LedgerEntryState.requestLeave a
 * callback, so the mode switch and the route change happen only if and when that callback runs.
 * Online errors are sorted in a fixed order into an identity redirect, a terminal sync message or
 * a flow-specific message. The composable scopes the ledger content to the session's user and shop
 * through OnelCreditsProvider.
 */
package com.valtavia.daybook.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncStatePolicy
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.DeviceTerminalPolicy
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantModePolicy
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure
import com.valtavia.daybook.ui.screens.BusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.OnelCreditsProvider
import com.valtavia.daybook.ui.screens.ReturnedBusinessSource
import com.valtavia.daybook.ui.screens.ShopProfileDefaultsState
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.identityFailureMessage
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

// File-level functions behind the authenticated ledger screen: small state readers and writers,
// the assistant mode selection, the online failure handling, and the composable that wraps the
// ledger content in its credits provider.
internal fun authenticatedLedgerSelectAssistantMode(
    mode: AssistantMode,
    preferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    requestedMode: AssistantMode
) {
    // Compares against the mode the caller passes in, not the string held in assistantModeValue.
    // Asking for MANUAL while mode is MANUAL returns here and writes neither the state nor the
    // preference.
    if (requestedMode == mode) return
    // Stores the enum's name rather than the enum itself, so anything reading this state must map
    // the string back by name.
    assistantModeValue.value = requestedMode.name
    // The preference key comes from the session's user id, so each account on the device keeps its
    // own mode. apply() commits asynchronously, and the state set on the line above already
    // reflects the change before the disk write finishes.
    preferences.edit().putString(AssistantModePolicy.preferenceKey(session.session.userId), requestedMode.name).apply()
}

// Session-level failures go back to the identity flow; everything else becomes a ledger error message.
internal fun authenticatedLedgerHandleOnlineFailure(
    sessionStore: SecureSessionStore,
    onRouteToIdentityFailure: (String) -> Unit,
    errorMessage: MutableState<String?>,
    error: Throwable,
    flow: UserFacingFlow
) {
    // A missing stored session wins over every error type. Even an ApiException that
    // DeviceTerminalPolicy would treat as terminal sends the user back to the identity flow when
    // userSession() returns null.
    if (sessionStore.userSession() == null || error is UserAuthenticationRequired || error is UserSessionRejected) {
        onRouteToIdentityFailure(identityFailureMessage(error))
    } else if (error is ApiException && DeviceTerminalPolicy.isTerminal(error.status, error.code)) {
        // The message is chosen by the error code alone, so two terminal errors with the same code
        // but different statuses show the same text.
        errorMessage.value = SyncStatePolicy.terminalMessage(error.code)
    } else {
        // This is the fallback for everything else, including non-API exceptions, worded according
        // to the flow the failure happened in.
        errorMessage.value = userFacingFailure(flow, error)
    }
}

/**
 * Wraps the ledger content so everything inside runs under a credits provider bound to one user id
 * and shop id. A session with a different user or shop therefore gets a provider built for those
 * ids.
 */
@Composable
private fun authenticatedLedgerLambda106(
    api: DaybookApi,
    session: RestoredUser,
    onReloadSession: (String?) -> Unit,
    message: String?,
    businessWorkspace: BusinessRegistrationWorkspace?,
    businessPhotoCoordinator: BusinessRegistrationPhotoCoordinator?,
    returnedBusinessSource: ReturnedBusinessSource?,
    oneulTalkDraft: MutableState<String?>,
    assistantMode: AssistantMode,
    assistantModeValue: MutableState<String>,
    assistantModePreferences: SharedPreferences,
    onSelectAutomaticAssistantMode: () -> Unit,
    onSelectManualAssistantMode: () -> Unit,
    entryState: LedgerEntryState,
    errorMessage: MutableState<String?>,
    incomePromptResourceId: MutableState<String?>,
    replayPendingNfc: Boolean,
    isOfflineSession: Boolean,
    seenIncomeDeliveryIds: List<Long>,
    templatesExtraction: Boolean,
    scope: CoroutineScope,
    syncCoordinator: SyncCoordinator,
    sessionStore: SecureSessionStore,
    onLogout: () -> Unit,
    offlineQueue: Set<String>,
    onCreditsChanged: (String?) -> Unit,
    purchaseOneulResourceId: MutableState<String?>,
    localDataApi: LocalDataApi,
    ledgerRepository: LedgerRepository,
    updateAvailableVersionName: DisplayPreferencesStore,
    pendingNfcPayloads: Channel<String>,
    latestEntryId: MutableState<String?>,
    assistantSharedSession: AssistantSharedSessionState,
    extraScreenNavigation: ExtraScreenNavigation,
    appVersionName: MutableState<String?>,
    database: LedgerDatabase,
    appContext: Context,
    receiptChatController: ReceiptChatController,
    activeUserFacingFlow: MutableState<UserFacingFlow>,
    syncConflictItems: State<List<SyncConflictItem>>,
    suggestions: State<List<com.valtavia.daybook.data.PendingRuleSuggestion>>,
    attachmentRepository: ReceiptAttachmentRepository,
    receiptPreviewBytes: State<Map<Long, ByteArray>>,
    accountingYearSelectionOwner: MutableState<String?>,
    accountingYearDraft: MutableState<String?>,
    deviceKeyStore: DeviceKeyStore,
    authenticatedDeviceGeneration: MutableIntState,
    refreshedChartProjectionUserId: MutableLongState,
    ledgerEntries: State<List<LedgerEntryEntity>>,
    onRememberSignedInUser: () -> Unit,
    taxFormWorkspaceState: TaxFormWorkspaceState?,
    incomeTaxFormWorkspaceState: IncomeTaxFormWorkspaceState?,
    joytaxVatPreviewState: JoytaxVatPreviewState?,
    recurringTemplateCreateRepository: RecurringTemplateCreateRepository,
    templateSuggestions: State<List<TemplateCreateSuggestion>>,
    freeformEntryTemplates: State<List<RecurringTemplateEntity>>,
    recurrenceTemplatePresets: State<List<RecurringTemplateEntity>>,
    messages: State<List<com.valtavia.daybook.data.LedgerMessageEntity>>,
    unreadNotificationCount: State<Int>,
    selectedNotificationMessage: State<com.valtavia.daybook.data.LedgerMessageEntity?>,
    serverDeviceTerminated: State<Boolean>
) {
    // onReloadSession is handed to the provider and also passed through to the content.
    OnelCreditsProvider(api, session.session.userId, session.session.shopId, onReloadSession) {
        // The inner call takes the same values in a different order: session, onReloadSession and
        // api appear later in the list. Many parameters share a type, such as
        // MutableState<String?> or State<List<...>>. A value passed in the wrong position would
        // compile unnoticed, so any added parameter must be placed to match both signatures.
        authenticatedLedgerLambda106_0(
            message,
            businessWorkspace,
            businessPhotoCoordinator,
            returnedBusinessSource,
            oneulTalkDraft,
            assistantMode,
            assistantModeValue,
            assistantModePreferences,
            session,
            onSelectAutomaticAssistantMode,
            onSelectManualAssistantMode,
            entryState,
            errorMessage,
            incomePromptResourceId,
            replayPendingNfc,
            isOfflineSession,
            seenIncomeDeliveryIds,
            templatesExtraction,
            scope,
            syncCoordinator,
            sessionStore,
            onReloadSession,
            api,
            onLogout,
            offlineQueue,
            onCreditsChanged,
            purchaseOneulResourceId,
            localDataApi,
            ledgerRepository,
            updateAvailableVersionName,
            pendingNfcPayloads,
            latestEntryId,
            assistantSharedSession,
            extraScreenNavigation,
            appVersionName,
            database,
            appContext,
            receiptChatController,
            activeUserFacingFlow,
            syncConflictItems,
            suggestions,
            attachmentRepository,
            receiptPreviewBytes,
            accountingYearSelectionOwner,
            accountingYearDraft,
            deviceKeyStore,
            authenticatedDeviceGeneration,
            refreshedChartProjectionUserId,
            ledgerEntries,
            onRememberSignedInUser,
            taxFormWorkspaceState,
            incomeTaxFormWorkspaceState,
            joytaxVatPreviewState,
            recurringTemplateCreateRepository,
            templateSuggestions,
            freeformEntryTemplates,
            recurrenceTemplatePresets,
            messages,
            unreadNotificationCount,
            selectedNotificationMessage,
            serverDeviceTerminated
        )
    }
}

/**
 * Each of these readers returns the current value of a single state holder at the moment it is
 * called, not a value captured earlier.
 */
private fun authenticatedLedgerLambda3(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda13(state: MutableState<ShopProfileDefaultsState>): ShopProfileDefaultsState = state.value

/**
 * intValue reads the primitive int directly, with no boxing.
 */
private fun authenticatedLedgerLambda16(state: MutableIntState): Int = state.intValue

private fun authenticatedLedgerLambda31(state: MutableState<LocalDate>): LocalDate = state.value

internal fun authenticatedLedgerLambda47(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda50(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda54(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the given Boolean into the holder. Any readers of that state then see the new value on
 * their next read.
 */
private fun authenticatedLedgerLambda55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda57(state: MutableIntState): Int = state.intValue

private fun authenticatedLedgerLambda60(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda64(state: MutableState<Boolean>): Boolean = state.value

private fun authenticatedLedgerLambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda69(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda78(state: MutableState<Boolean>): Boolean = state.value

/**
 * Unlike most neighbouring setters this one is internal, so code elsewhere in the module can call
 * it.
 */
internal fun authenticatedLedgerLambda79(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedLedgerLambda81(state: MutableState<String>): String = state.value

/**
 * longValue returns the primitive long held by the MutableLongState.
 */
private fun authenticatedLedgerLambda84(state: MutableLongState): Long = state.longValue

private fun authenticatedLedgerLambda87(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda90(state: MutableState<String>): String = state.value

private fun authenticatedLedgerLambda93(state: MutableState<Boolean>): Boolean = state.value

internal fun authenticatedLedgerLambda94(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A null JSONObject is returned as is, so callers must handle the empty case themselves.
 */
private fun authenticatedLedgerLambda96(state: MutableState<JSONObject?>): JSONObject? = state.value

/**
 * Leaves the current entry for the notifications route and forces MANUAL mode on the way.
 */
private fun authenticatedLedgerLambda101_0(
    entryState: LedgerEntryState,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    selectedRoute: MutableState<String?>
) {
    // Nothing changes until requestLeave runs the callback. If it never runs, both the mode and
    // the route stay as they were.
    entryState.requestLeave {
        // The mode is switched before the route. If the mode is already MANUAL, the early return
        // in the selector skips the preference write and only the route changes.
        authenticatedLedgerSelectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.MANUAL)
        selectedRoute.value = "NOTIFICATIONS"
    }
}

/**
 * Follows the same leave-then-switch pattern as the notifications helper, but targets the evidence
 * route.
 */
private fun authenticatedLedgerLambda102_0(
    entryState: LedgerEntryState,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>,
    selectedRoute: MutableState<String?>
) {
    entryState.requestLeave {
        authenticatedLedgerSelectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.MANUAL)
        // This route value is a plain string, so it must match exactly what the route reader
        // compares against.
        selectedRoute.value = "EVIDENCE"
    }
}

/**
 * Takes the opposite path to the two helpers above it: it clears the route and selects VOICE
 * instead of MANUAL. Its parameter order also differs from theirs.
 */
private fun authenticatedLedgerLambda103_0(
    entryState: LedgerEntryState,
    selectedRoute: MutableState<String?>,
    currentMode: AssistantMode,
    assistantModePreferences: SharedPreferences,
    session: RestoredUser,
    assistantModeValue: MutableState<String>
) {
    entryState.requestLeave {
        // The route is cleared before the mode changes, which reverses the order used by the two
        // helpers above.
        selectedRoute.value = null
        // VOICE is saved to this user's preference only when it differs from currentMode.
        // Otherwise only the route reset takes effect.
        authenticatedLedgerSelectAssistantMode(currentMode, assistantModePreferences, session, assistantModeValue, AssistantMode.VOICE)
    }
}
