/*
 * Glue code for the signed-in daybook screen. Assistant tool edits run as coroutines: a busy flag
 * blocks overlapping calls, and each result goes out on a shared feedback channel as a
 * ToolEditOutcome. Notice and settings handlers clear the notice, dismiss the open dialog and then
 * call navigateTo, so the dialog is gone before the page changes. The composable adapters read
 * each State's value, wrap MutableStates in remembered lambdas, and hand plain values and stable
 * callbacks to LedgerSheet, AssistantModeShell and PageContent. The same busy flag, notice and
 * modeState objects are passed down through these helpers rather than copied.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantModeShell
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNoticeCategory
import com.valtavia.daybook.ui.screens.LedgerSheet
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fire-and-forget: the launched Job is dropped, so the caller cannot cancel or await this call.
 * Exceptions from runToolCall surface in this scope.
 */
private fun CoroutineScope.launchToolCall(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    launch {
        runToolCall(api, payload, editedFeedback, busy)
    }
}

private fun CoroutineScope.launchToolCallRetry(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    launch {
        runToolCallRetry(api, payload, editedFeedback, busy)
    }
}

/**
 * Sends the "change" object to requestChange at most twice. The first failure is swallowed by
 * runCatching and the identical request is made again. A second failure propagates after finally
 * resets busy, and nothing is sent on the channel. If busy is already true the call returns at
 * once and sends nothing.
 */
private suspend fun runToolCall(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true
    try {
        val changeId =
            runCatching {
                // The nested object is re-parsed from its string form, so requestChange receives a
                // separate JSONObject rather than the one inside payload.
                api.requestChange(JSONObject(payload.getJSONObject("change").toString()))
            }.getOrElse {
                api.requestChange(JSONObject(payload.getJSONObject("change").toString()))
            }
        // shop_id is read only after a change id exists. A payload without it throws here even
        // though the change was already requested.
        editedFeedback.send(ToolEditOutcome(payload.getString("shop_id"), changeId))
    } finally {
        // Resetting in finally keeps a failed or cancelled call from leaving the flag stuck at
        // true, which would block every later call.
        busy.value = false
    }
}

/**
 * Makes one attempt with no retry, and passes the whole payload to requestChange instead of its
 * "change" object. The busy guard and the finally reset work as in runToolCall.
 */
private suspend fun runToolCallRetry(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true
    try {
        editedFeedback.send(ToolEditOutcome(payload.getString("shop_id"), api.requestChange(payload)))
    } finally {
        busy.value = false
    }
}

// Evidence notices stay on the current page; every other notice closes the dialog and opens its page.
private fun onNotice(
    dismiss: () -> Unit,
    notice: MutableState<String?>,
    draft: LedgerEntryState,
    navigation: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
    category: LedgerNoticeCategory,
) {
    // Returning early leaves the dialog open and navigation untouched. Only the notice value
    // changes.
    if (category == LedgerNoticeCategory.EVIDENCE) {
        notice.value = "EVIDENCE"
        return
    }
    notice.value = null
    dismiss()
    // For example, CREDIT opens Page.CREDIT and TAX opens Page.VAT. Every other non-evidence
    // category falls through to Page.SETTINGS.
    val target =
        when (category) {
            LedgerNoticeCategory.CREDIT -> Page.CREDIT
            LedgerNoticeCategory.TAX -> Page.VAT
            else -> Page.SETTINGS
        }
    navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, target)
}

/**
 * Does the same steps as a non-evidence notice, always targeting Page.SETTINGS: clear the notice,
 * dismiss, then navigate.
 */
private fun onSettings(
    dismiss: () -> Unit,
    notice: MutableState<String?>,
    draft: LedgerEntryState,
    navigation: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
) {
    notice.value = null
    dismiss()
    navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, Page.SETTINGS)
}

/**
 * Like the tool-call launchers, these return nothing. Any busy guarding is left to syncNow and
 * logout.
 */
private fun CoroutineScope.launchSync(
    syncBusy: MutableState<Boolean>,
    coordinator: SyncCoordinator,
    secureStore: SecureSessionStore,
    setNotice: (String?) -> Unit,
) {
    launch {
        syncNow(syncBusy, coordinator, secureStore, setNotice)
    }
}

private fun CoroutineScope.launchLogout(
    logoutBusy: MutableState<Boolean>,
    authApi: DaybookApi,
    clearSessionState: () -> Unit,
) {
    launch {
        logout(logoutBusy, authApi, clearSessionState)
    }
}

// True when the stored session belongs to the restored user and this device key may write.
private fun SecureSessionStore.currentMatches(
    deviceKeyStore: DeviceKeyStore,
    user: RestoredUser,
): Boolean {
    val session = userSession()
    // The && chain short-circuits, so the key thumbprint and writeAccess lookup run only when a
    // session exists and all three ids match.
    return session != null &&
        session.userId == user.session.userId &&
        session.shopId == user.session.shopId &&
        session.deviceId == user.session.deviceId &&
        writeAccess(deviceKeyStore.publicJwk().thumbprint()) == WriteAccess.ACTIVE
}

private fun LocalDataApi.attachToolHandler(
    accessSnapshots: List<AccountingAccessSnapshot>,
    editedFeedback: Channel<Any>,
) {
    // trySend never suspends the tool callback. If the channel is full or closed the result is
    // simply not delivered, because the returned ChannelResult is ignored.
    attachAssistantTools(accessSnapshots) { editedFeedback.trySend(it) }
}

@Composable
private fun ledgerSheetContent(
    action: SheetAction,
    api: LedgerRepository,
    customerSearchFocusRequest: MutableLongState,
    customerSearchPending: MutableState<Boolean>,
    customerSearch: MutableState<String>,
    draft: LedgerEntryState,
    customerBalances: State<List<CustomerBalance>>,
    pendingReceipts: State<List<DocumentEntity>>,
    receipts: State<List<DocumentEntity>>,
    wideLayout: Boolean,
) {
    val customers = customerBalances.value
    // Pending receipts come first in the combined list, followed by the stored receipts.
    val closeDocuments = pendingReceipts.value + receipts.value
    val requestCustomerSearch =
        remember(customerSearchFocusRequest, customerSearchPending) {
            {
                // A counter is used instead of a boolean so that every request changes the value.
                // Going from 3 to 4 signals a new focus request even when pending is already true.
                customerSearchFocusRequest.longValue = customerSearchFocusRequest.longValue + 1L
                customerSearchPending.value = true
            }
        }
    val updateCustomerSearch =
        remember(customerSearch) {
            { search: String -> customerSearch.value = search }
        }
    // The bound reference is fixed to the draft instance it was remembered with. It is recreated
    // only when a different draft arrives.
    val closeEntry = remember(draft) { draft::dismiss }
    LedgerSheet(
        action,
        customers,
        api,
        closeDocuments,
        requestCustomerSearch,
        updateCustomerSearch,
        draft.dismissState,
        wideLayout,
        closeEntry,
    )
}

/**
 * The mode switches to MANUAL before the sale sheet is requested, so the sheet opens under manual
 * mode.
 */
private fun selectSummary(
    onAction: (SheetAction) -> Unit,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    modeState: MutableState<String>,
) {
    selectAssistantMode(assistantMode, preferences, user, modeState, AssistantMode.MANUAL)
    onAction(SheetAction.Sale)
}

@Composable
private fun assistantModeContent(
    assistantApi: DaybookApi,
    draft: LedgerEntryState,
    notice: MutableState<String?>,
    assistantMode: AssistantMode,
    modeState: MutableState<String>,
    preferences: SharedPreferences,
    user: RestoredUser,
    navigation: DaybookNavigationState,
    manualAction: (SheetAction) -> Unit,
    sharedSession: AssistantSharedSessionState,
    reportClient: LedgerRepository,
    documentEntryAvailable: Boolean,
    receiptDashboardIsActive: () -> Boolean,
    receiptChat: ReceiptChatController,
) {
    // The remember keys list every value the lambda captures. Leaving one out would let the lambda
    // keep calling navigateTo with a stale object.
    val navigate =
        remember(draft, notice, assistantMode, modeState, preferences, user, navigation) {
            { page: Page -> navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, page) }
        }
    // Only the user id is passed down; the rest of the session stays here.
    val userId = user.session.userId
    val selectMode =
        remember(assistantMode, modeState, preferences, user) {
            { selected: AssistantMode -> selectAssistantMode(assistantMode, preferences, user, modeState, selected) }
        }
    AssistantModeShell(
        assistantApi,
        navigate,
        manualAction,
        assistantMode,
        sharedSession,
        reportClient,
        documentEntryAvailable,
        userId,
        receiptDashboardIsActive,
        selectMode,
        receiptChat,
    )
}

@Composable
private fun authenticatedPage(
    assistantApi: DaybookApi,
    selectedPage: Page,
    vatWorkspace: TaxFormWorkspaceState,
    incomeWorkspace: IncomeTaxFormWorkspaceState,
    joytaxVatPreview: JoytaxVatPreviewState,
    ledgerApi: LedgerRepository,
    settingsApi: ReceiptAttachmentRepository,
    tradeCreator: RecurringTemplateCreateRepository,
    secureStore: SecureSessionStore,
    appVersion: String,
    notificationPermissionGranted: Boolean,
    user: RestoredUser,
    onAction: (SheetAction) -> Unit,
    onSync: () -> Unit,
    onLogout: () -> Unit,
    requestNotificationPermission: (String) -> Unit,
    draft: LedgerEntryState,
    notice: MutableState<String?>,
    assistantMode: AssistantMode,
    modeState: MutableState<String>,
    preferences: SharedPreferences,
    navigation: DaybookNavigationState,
    summary: State<LedgerSummary>,
    customerBalances: State<List<CustomerBalance>>,
    activities: State<List<LedgerActivity>>,
    pendingReceipts: State<List<DocumentEntity>>,
    receipts: State<List<DocumentEntity>>,
    customerList: State<List<CustomerListItem>>,
    openings: State<List<OpeningAccount>>,
    collections: State<List<CollectionRecord>>,
    pendingChanges: State<List<PendingChangeEntity>>,
    pendingCount: State<Int>,
    syncState: State<SyncStateEntity>,
    message: MutableState<String>,
    customerSearch: MutableState<String>,
) {
    // Reading every State's value here subscribes this composable to all of them, so a change in
    // any list, count or message recomposes the whole page. The summary parameter is shadowed from
    // this line on.
    val summary = summary.value
    val balances = customerBalances.value
    val activitiesValue = activities.value
    val pendingReceiptsValue = pendingReceipts.value
    val receiptsValue = receipts.value
    val customers = customerList.value
    val openingAccounts = openings.value
    val collectionRecords = collections.value
    val pendingChangesValue = pendingChanges.value
    val pendingChangesCount = pendingCount.value
    val sync = syncState.value
    val messageValue = message.value
    // enrollment() is called again on every recomposition, not cached.
    val enrollment = secureStore.enrollment()
    val session = user.session
    val offline = user.offline
    val query = customerSearch.value
    val navigate =
        remember(draft, notice, assistantMode, modeState, preferences, user, navigation) {
            { page: Page -> navigateTo(draft, navigation, notice, assistantMode, preferences, user, modeState, page) }
        }
    // Arguments are positional, so their order must match PageContent's parameter list exactly.
    // Several are lists of similar element types that would still compile if swapped.
    PageContent(
        assistantApi,
        selectedPage,
        vatWorkspace,
        incomeWorkspace,
        joytaxVatPreview,
        summary,
        balances,
        activitiesValue,
        pendingReceiptsValue,
        receiptsValue,
        customers,
        openingAccounts,
        collectionRecords,
        pendingChangesValue,
        ledgerApi,
        settingsApi,
        tradeCreator,
        secureStore,
        appVersion,
        notificationPermissionGranted,
        pendingChangesCount,
        sync,
        messageValue,
        enrollment,
        session,
        offline,
        query,
        onAction,
        onSync,
        onLogout,
        requestNotificationPermission,
        navigate,
    )
}
