/*
 * Renders the signed-in ledger UI. It first starts effects tied to the business workspace, the
 * returned photo source and the entry action. It then picks exactly one layout: the startup entry
 * screen, a secondary extra screen, or the main workspace frame with its sheet, assistant panel
 * and chat tools. The first two branches return early, so the chat tools, request collection,
 * credits host and pending-auth dialog exist only in the workspace branch. Shared MutableState
 * parameters such as extraScreenState, entryState and assistantModeState are written by the helper
 * calls. Each recomposition reads those writes back to switch layouts.
 */
package com.valtavia.daybook.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.EpochSnapshot
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.LocalRecurringApi
import com.valtavia.daybook.network.LocalTaxApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.ui.assistant.AppChatTool
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.CalculatorAppChatTool
import com.valtavia.daybook.ui.assistant.LedgerAppChatTool
import com.valtavia.daybook.ui.assistant.ReadAppChatTool
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.RecurringAppChatTool
import com.valtavia.daybook.ui.assistant.SettingsAppChatTool
import com.valtavia.daybook.ui.assistant.TaxAppChatTool
import com.valtavia.daybook.ui.assistant.UnsupportedAppChatTool
import com.valtavia.daybook.ui.assistant.UtilityAppChatTool
import com.valtavia.daybook.ui.components.LedgerWorkspaceFrame
import com.valtavia.daybook.ui.components.SecondaryScreenFrame
import com.valtavia.daybook.ui.screens.BusinessRegistrationPhotoCoordinator
import com.valtavia.daybook.ui.screens.BusinessRegistrationWorkspace
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.IdleStartupEntryDialog
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNotice
import com.valtavia.daybook.ui.screens.LocalOnelCreditsController
import com.valtavia.daybook.ui.screens.OnelCreditsDetailsHost
import com.valtavia.daybook.ui.screens.OnelCreditsUiState
import com.valtavia.daybook.ui.screens.ReturnedBusinessSource
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.StartupEntryScreen
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.checkedNetSales
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

// Content of the authenticated ledger: startup entry, extra screens, the app chat tools
// and the main workspace frame.
@Composable
private fun AuthenticatedLedgerContent(
    userId: String,
    businessWorkspace: BusinessRegistrationWorkspace,
    photoCoordinator: BusinessRegistrationPhotoCoordinator,
    returnedSource: ReturnedBusinessSource?,
    extraScreenState: MutableState<String?>,
    mode: AssistantMode,
    assistantModeState: MutableState<*>,
    preferences: SharedPreferences,
    user: RestoredUser,
    onLeaveScreen: () -> Unit,
    onDismissIdleStartup: () -> Unit,
    entryState: LedgerEntryState,
    sheetDraftState: MutableState<*>,
    sheetResultState: MutableState<*>,
    showIdleStartup: Boolean,
    showStartupEntry: Boolean,
    notices: List<LedgerNotice>,
    canEnterStore: Boolean,
    scope: CoroutineScope,
    syncCoordinator: SyncCoordinator,
    store: SecureSessionStore,
    onSignOut: (Throwable?) -> Unit,
    api: DaybookApi,
    onRefresh: () -> Unit,
    dismissedNoticeIds: Set<String>,
    onDismissNotice: (String) -> Unit,
    creditsDetailsState: MutableState<Boolean>,
    localDataApi: LocalDataApi,
    repository: LedgerRepository,
    displayPreferencesStore: DisplayPreferencesStore,
    chatRequests: Channel<*>,
    pendingAuthState: MutableState<JSONObject?>,
    sharedSessionState: AssistantSharedSessionState,
    extraNavigation: ExtraScreenNavigation,
    chatTaskState: MutableState<*>,
    database: LedgerDatabase,
    context: Context,
    receiptController: ReceiptChatController,
    businessDateState: MutableState<LocalDate>,
    overviewState: State<LedgerSummary>,
    documentsState: State<List<DocumentEntity>>,
    receiptRepository: ReceiptAttachmentRepository,
    attachmentState: State<*>,
    syncingState: MutableState<*>,
    refreshingState: MutableState<*>,
    keyStore: DeviceKeyStore,
    settingsChangeCount: MutableIntState,
    sheetVersion: MutableLongState,
    recurringRowsState: State<*>,
    onAssistantAction: () -> Unit,
    taxFormState: TaxFormWorkspaceState,
    incomeTaxFormState: IncomeTaxFormWorkspaceState,
    vatPreviewState: JoytaxVatPreviewState,
    recurringRepository: RecurringTemplateCreateRepository,
    taxFilingState: State<*>,
    vatFilingState: State<*>,
    recurringTemplatesState: State<*>,
    exportState: State<*>,
    reportState: State<*>,
    calendarState: State<*>,
    historyState: State<*>,
) {
    // Every navigation helper below shares this object, and its page chooses the workspace page
    // and whether a close button is offered.
    val navigation = rememberDaybookNavigationState(userId)
    // Keyed only on the workspace instance, so the call runs once per instance; it is cancelled
    // and relaunched if a different workspace is passed in.
    LaunchedEffect(businessWorkspace) {
        authenticatedLedgerLoadWorkspace(businessWorkspace)
    }
    // Relaunches whenever the coordinator, the returned source or the user changes, and cancels
    // the run already in flight. All the navigation and mode state is passed along because the
    // helper may move the user to another page.
    LaunchedEffect(photoCoordinator, returnedSource, userId) {
        authenticatedLedgerHandleReturnedSource(
            photoCoordinator, userId, navigation, businessWorkspace, onLeaveScreen, onDismissIdleStartup,
            extraScreenState, mode, preferences, user, assistantModeState,
        )
    }
    // Read once per composition and used by both the extra screen frame and the workspace frame.
    val page = navigation.page
    val action = entryState.action
    // Restarts on every change of the entry action, including a change to null, so the draft and
    // result states are handed over again for each opened or closed sheet.
    LaunchedEffect(action) {
        authenticatedLedgerSyncSheet(action, sheetDraftState, sheetResultState)
    }
    // The idle dialog is drawn independently of the branches below and does not return, so one of
    // those layouts still composes under it.
    if (showIdleStartup) {
        IdleStartupEntryDialog(onDismissIdleStartup) {
            AuthenticatedLedgerIdleStartupContent(
                user, notices, onDismissIdleStartup, canEnterStore, entryState, extraScreenState, navigation, mode,
                assistantModeState, preferences, extraNavigation, businessDateState, overviewState, documentsState,
                dismissedNoticeIds,
            )
        }
    }
    // An open extra screen takes priority over the startup screen even while showStartupEntry is
    // true.
    if (showStartupEntry && extraScreenState.value == null) {
        val displayName = user.session.displayName
        val businessDate = businessDateState.value
        // Net sales of the previous business day, only when the overview has sales at all.
        val previousDaySales = if (overviewState.value.sales != null) {
            // Matching compares strings, and LocalDate.toString gives ISO yyyy-MM-dd text, so only
            // documents whose businessDate is stored in that same form count toward the previous
            // day.
            checkedNetSales(
                documentsState.value.filter { document ->
                    document.businessDate == businessDateState.value.minusDays(1L).toString()
                },
            )
        } else {
            null
        }
        // Counts only notices whose id is not dismissed: five notices with two of their ids
        // dismissed give three. A dismissed id that matches no notice does not lower the count.
        val unreadNoticeCount = notices.count { !dismissedNoticeIds.contains(it.id) }
        // The six callbacks are positional, so their order must match the screen's parameters:
        // primary entry, home, VAT, voice, settings, notifications.
        StartupEntryScreen(
            displayName,
            businessDate,
            previousDaySales,
            unreadNoticeCount,
            {
                // With store access the sale sheet is opened before navigating home. Without it no
                // sheet is opened and the user is sent to settings instead.
                if (canEnterStore) {
                    entryState.open(SheetAction.Sale)
                    authenticatedLedgerEnterPage(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME)
                } else {
                    authenticatedLedgerEnterPage(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.SETTINGS)
                }
            },
            { authenticatedLedgerEnterPage(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME) },
            { authenticatedLedgerEnterPage(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.VAT) },
            {
                // Only this callback passes an explicit AssistantMode.VOICE; the others leave the
                // mode argument at its default.
                authenticatedLedgerEnterPage(
                    navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.HOME, AssistantMode.VOICE,
                )
            },
            { authenticatedLedgerEnterPage(navigation, onLeaveScreen, mode, preferences, user, assistantModeState, Page.SETTINGS) },
            { extraScreenState.value = "NOTIFICATIONS" },
        )
        // Returning here skips the chat tool registration and request collection below, so chat
        // requests are not collected while the startup screen is shown.
        return
    }
    if (extraScreenState.value != null) {
        // Back is intercepted only when no sheet action is open. Clearing the key lands on the
        // startup screen or the workspace on the next composition.
        BackHandler(action == null) { extraScreenState.value = null }
        // Extra screens always get AssistantMode.MANUAL, whatever the current mode is.
        SecondaryScreenFrame(
            page,
            AssistantMode.MANUAL,
            canEnterStore,
            { authenticatedLedgerCloseExtraScreen(onLeaveScreen, entryState, extraScreenState) },
            { selected: Page ->
                authenticatedLedgerSelectExtraPage(
                    onLeaveScreen, extraScreenState, entryState, navigation, mode, preferences, user,
                    assistantModeState, selected,
                )
            },
            { selected: AssistantMode ->
                authenticatedLedgerSelectExtraMode(
                    onLeaveScreen, extraScreenState, mode, entryState, preferences, user, assistantModeState, selected,
                )
            },
        ) {
            AuthenticatedLedgerExtraScreenContent(
                notices, dismissedNoticeIds, onDismissNotice, extraScreenState, onLeaveScreen, entryState, mode,
                assistantModeState, preferences, user, navigation, repository, receiptRepository, canEnterStore,
                attachmentState,
            )
        }
        // Like the startup branch, this return leaves the workspace effects, tools and dialogs
        // uncomposed.
        return
    }
    // The handler learns whether a sheet is open, and mode changes made through it go through
    // authenticatedLedgerSwitchMode.
    DaybookNavigationBackHandler(navigation, mode, action != null) { selected: AssistantMode ->
        authenticatedLedgerSwitchMode(mode, preferences, user, assistantModeState, selected)
    }
    // Both callbacks are rebuilt on each composition and hand their busy flag to the helper
    // together with the scope that launches the work.
    val onSync = { authenticatedLedgerSyncNow(scope, syncingState, syncCoordinator, store, onSignOut) }
    val onRefreshAccount = { authenticatedLedgerRefreshAccount(scope, refreshingState, api, onRefresh) }
    // Every sheet request from the workspace passes through this gate. Without store access it
    // navigates to settings instead of opening the sheet.
    val openSheet = { sheet: SheetAction ->
        if (canEnterStore) {
            entryState.open(sheet)
        } else {
            authenticatedLedgerNavigateTo(
                entryState, navigation, extraScreenState, mode, preferences, user, assistantModeState, Page.SETTINGS,
            )
        }
    }
    // The chat tools are remembered without notices as a key, so they read these holders to see
    // the latest notices, dismissed ids and dismiss callback without being rebuilt.
    val currentNotices = rememberUpdatedState(notices)
    val currentDismissedIds = rememberUpdatedState(dismissedNoticeIds)
    val currentDismissNotice = rememberUpdatedState(onDismissNotice)
    // Without a controller, a remembered Unavailable state is used, so creditsState is never null.
    val creditsController = LocalOnelCreditsController.current
    val creditsState: State<OnelCreditsUiState> = creditsController?.state?.collectAsState()
        ?: remember { mutableStateOf<OnelCreditsUiState>(OnelCreditsUiState.Unavailable("크레딧 상태를 확인해 주세요.")) }
    // The details host appears only while the flag is set and a controller exists. Closing it
    // clears the flag.
    if (creditsDetailsState.value && creditsController != null) {
        OnelCreditsDetailsHost(creditsState.value, creditsController) { creditsDetailsState.value = false }
    }
    // Rebuilt only when one of the four keys changes. Other captured values such as store,
    // keyStore, user, database and settingsChangeCount are kept from the composition that built
    // the list.
    val chatTools = remember(localDataApi, repository, displayPreferencesStore, userId) {
        // This is one lambda shared by the settings, recurring, tax and ledger tools, and it
        // computes the key on each call rather than once when the tools are built.
        val deviceKey = { authenticatedLedgerDeviceKey(store, keyStore, user) }
        listOf<AppChatTool>(
            UtilityAppChatTool(
                { currentNotices.value.map { notice -> notice.id to "${notice.title} · ${notice.message}" } },
                { currentDismissedIds.value },
                { currentDismissNotice.value(it) },
            ),
            SettingsAppChatTool(
                { authenticatedLedgerReadSettings(database) },
                { request -> authenticatedLedgerWriteSettings(repository, request) },
                { displayPreferencesStore.state.value },
                FontSizeSetter(displayPreferencesStore),
                ThemeSetter(displayPreferencesStore),
                deviceKey,
                { settingsChangeCount.intValue += 1 },
            ),
            RecurringAppChatTool(
                LocalRecurringApi(database, deviceKey, {
                    // If there is no session, checkNotNull throws IllegalStateException with this
                    // message. The epochs are read fresh on every call.
                    val snapshot = checkNotNull(store.session()) { "기기 세대를 확인해 주세요." }
                    EpochSnapshot(snapshot.writerEpoch, snapshot.datasetEpoch)
                }),
            ),
            TaxAppChatTool(LocalTaxApi(database, deviceKey, actorUserId = { user.session.userId }), deviceKey),
            LedgerAppChatTool(repository, database, deviceKey),
            CalculatorAppChatTool(),
            ReadAppChatTool(database),
            UnsupportedAppChatTool(),
        )
    }
    // Runs after every successful composition that reaches this point, so the same tool list is
    // handed to localDataApi again on each recomposition.
    SideEffect { authenticatedLedgerRegisterTools(localDataApi, chatTools, chatRequests) }
    // Keyed only on the channel, so the other arguments are the values from launch. The notice
    // callback and dismissed ids are passed as State holders so the collector still reads current
    // values.
    LaunchedEffect(chatRequests) {
        authenticatedLedgerCollectChatRequests(
            chatRequests, localDataApi, sharedSessionState, api, onRefresh, creditsController, extraNavigation,
            context, receiptController, pendingAuthState, mode, preferences, user, assistantModeState,
            creditsDetailsState, currentDismissNotice, currentDismissedIds, chatTaskState, entryState, database,
            repository, navigation, extraScreenState,
        )
    }
    // The dialog stays up while a pending request is stored. onDismissRequest does nothing, so it
    // closes only through the approve or defer button, and each button receives pendingAuthState.
    pendingAuthState.value?.let { pendingAuth ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    authenticatedLedgerApprovePendingAuth(scope, localDataApi, pendingAuth, chatRequests, pendingAuthState)
                }) {
                    // Both buttons take their labels and texts from composables rather than
                    // literal strings.
                    PendingAuthApproveLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    authenticatedLedgerDeferPendingAuth(scope, localDataApi, pendingAuth, chatRequests, pendingAuthState)
                }) {
                    PendingAuthDeferLabel()
                }
            },
            title = { PendingAuthTitle() },
            text = { PendingAuthMessage() },
        )
    }
    // A null sheetContent tells the frame that no sheet is open. Otherwise the lambda captures the
    // current non-null action.
    val sheetContent: (@Composable (Boolean) -> Unit)? = if (action == null) {
        null
    } else {
        @Composable { expanded: Boolean ->
            AuthenticatedLedgerSheetContent(
                action, repository, sheetVersion, sheetDraftState, sheetResultState, entryState, recurringRowsState,
                documentsState, attachmentState, expanded,
            )
        }
    }
    // The frame needs its own fill-size box so the sheet, panel and content share the whole
    // screen.
    Box(Modifier.fillMaxSize()) {
        // Without an open sheet the home page has nothing to close.
        val onCloseSheet: (() -> Unit)? = if (page == Page.HOME && action == null) {
            null
        } else {
            { authenticatedLedgerCloseSheet(action, entryState, navigation, mode, preferences, user, assistantModeState) }
        }
        // The arguments are positional, in this order: page, mode, store access, default entry,
        // page selection, mode selection, close, modifier and sheet content.
        LedgerWorkspaceFrame(
            page,
            mode,
            canEnterStore,
            { authenticatedLedgerOpenDefaultEntry(openSheet, mode, preferences, user, assistantModeState) },
            { selected: Page ->
                authenticatedLedgerNavigateTo(
                    entryState, navigation, extraScreenState, mode, preferences, user, assistantModeState, selected,
                )
            },
            { selected: AssistantMode ->
                authenticatedLedgerSelectMode(
                    mode, entryState, extraScreenState, preferences, user, assistantModeState, selected,
                )
            },
            onCloseSheet,
            Modifier.fillMaxSize(),
            sheetContent,
            panel = {
                AuthenticatedLedgerAssistantPanel(
                    api, entryState, extraScreenState, mode, assistantModeState, preferences, user, navigation,
                    onSignOut, sharedSessionState, repository, canEnterStore, onAssistantAction, receiptController,
                )
            },
        ) {
            // The page content gets the sync and refresh callbacks built above, together with
            // their syncing and refreshing flags.
            AuthenticatedLedgerWorkspaceContent(
                api, page, taxFormState, incomeTaxFormState, vatPreviewState, repository, receiptRepository,
                recurringRepository, store, userId, canEnterStore, user, onSignOut, onRefreshAccount, onSync,
                openSheet, entryState, extraScreenState, mode, assistantModeState, preferences, navigation,
                overviewState, recurringRowsState, taxFilingState, documentsState, attachmentState, vatFilingState,
                recurringTemplatesState, exportState, reportState, calendarState, historyState, syncingState,
                refreshingState,
            )
        }
    }
}
