/*
 * Wires the signed-in startup screen and the side panel to shared navigation, sheet and
 * assistant-mode state. Every route that changes page or assistant mode runs through
 * LedgerEntryState.requestLeave and makes its changes in the callback. In that callback an open
 * entry sheet is asked to leave before the panel is cleared, the page changes and
 * selectAssistantMode records the new mode. The panel is a nullable string state that these
 * helpers set to null when moving away, and PanelContent reads it to choose what to show. The
 * composables pass remembered lambdas built from these helpers to the screens.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.EvidenceReviewScreen
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNotice
import com.valtavia.daybook.ui.screens.LedgerNotificationsScreen
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.StartupEntryScreen
import com.valtavia.daybook.ui.screens.checkedNetSales
import java.time.LocalDate

// Leaves the current sheet first; the AI page only switches the assistant to chat.
private fun navigateTo(
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    panelState: MutableState<String?>,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    target: Page
) = entryState.requestLeave {
    // The panel is cleared inside the callback, so it closes only when requestLeave runs this
    // block.
    panelState.value = null
    if (target == Page.AI) selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.CHAT)
    else {
        // Navigation happens before the mode switch, and every page other than AI resets the
        // assistant to manual.
        navigationState.navigateTo(target)
        selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.MANUAL)
    }
}

/**
 * Asks to leave the current sheet and then switches the assistant to target. Choosing the mode
 * that is already current does nothing at all, not even the leave request.
 */
private fun changeMode(
    currentMode: AssistantMode,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    target: AssistantMode
) {
    if (target != currentMode) entryState.requestLeave {
        panelState.value = null
        selectAssistantMode(currentMode, preferences, user, assistantModeState, target)
    }
}

/**
 * With a sheet open (action non-null), back only asks the sheet to leave, with no callback, and
 * the page stays. Otherwise navigationState.goBack gets the current mode and a callback that
 * applies whatever mode it hands back through selectAssistantMode.
 */
private fun goBack(
    action: SheetAction?,
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>
) {
    if (action != null) entryState.requestLeave()
    else navigationState.goBack(assistantMode) { selectAssistantMode(assistantMode, preferences, user, assistantModeState, it) }
}

/**
 * Switches page and mode directly, without asking an open sheet to leave, then hides the keyboard.
 * The mode defaults to manual.
 */
private fun enter(
    navigationState: DaybookNavigationState,
    dismissKeyboard: () -> Unit,
    currentMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    page: Page,
    mode: AssistantMode = AssistantMode.MANUAL
) {
    navigationState.navigateTo(page)
    selectAssistantMode(currentMode, preferences, user, assistantModeState, mode)
    dismissKeyboard()
}

/**
 * Opens the sale sheet at once, with no leave request, after closing the panel and hiding the
 * keyboard.
 */
private fun openSaleSheet(
    dismissKeyboard: () -> Unit,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>
) {
    panelState.value = null
    dismissKeyboard()
    entryState.open(SheetAction.Sale)
}

private fun onPageSelected(
    dismissKeyboard: () -> Unit,
    panelState: MutableState<String?>,
    entryState: LedgerEntryState,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    page: Page
) {
    // The panel is closed and the keyboard hidden before the leave request, so both happen even if
    // requestLeave never runs its callback. navigateTo clears the panel a second time inside that
    // callback.
    panelState.value = null
    dismissKeyboard()
    navigateTo(
        entryState,
        navigationState,
        panelState,
        assistantMode,
        preferences,
        user,
        assistantModeState,
        page
    )
}

private fun onModeSelected(
    dismissKeyboard: () -> Unit,
    panelState: MutableState<String?>,
    assistantMode: AssistantMode,
    entryState: LedgerEntryState,
    preferences: SharedPreferences,
    user: RestoredUser,
    assistantModeState: MutableState<String>,
    mode: AssistantMode
) {
    // Same order as onPageSelected: the panel and keyboard go first, then changeMode, which skips
    // everything else when mode is already the current one.
    panelState.value = null
    dismissKeyboard()
    changeMode(
        assistantMode, entryState, panelState, preferences, user, assistantModeState, mode
    )
}

/**
 * Builds the startup entry screen for a signed-in user. It derives the header figures from state
 * and gives each button a remembered handler.
 */
@Composable
private fun AuthenticatedStartupContent(
    user: RestoredUser,
    notifications: List<LedgerNotice>,
    dismissKeyboard: () -> Unit,
    hasCurrentActiveSheet: Boolean,
    entryState: LedgerEntryState,
    panelState: MutableState<String?>,
    navigationState: DaybookNavigationState,
    assistantMode: AssistantMode,
    assistantModeState: MutableState<String>,
    preferences: SharedPreferences,
    navigation: ExtraScreenNavigation,
    selectedDateState: MutableState<LocalDate>,
    summaryState: State<LedgerSummary>,
    documentsState: State<List<DocumentEntity>>,
    dismissedNotifications: Set<String>
) {
    val ownerName = user.session.displayName
    val date = selectedDateState.value
    // Net sales of the previous day, only when the summary has sales.
    val netSales = summaryState.value.sales?.let { _ ->
        documentsState.value.filter {
            // LocalDate.toString gives the ISO year-month-day form, so only documents whose
            // businessDate is stored in that same form for the day before the selected date are
            // summed. A null sales value in the summary leaves netSales null without filtering at
            // all.
            it.businessDate == selectedDateState.value.minusDays(1).toString()
        }.checkedNetSales()
    }
    // Counts notices whose id is not in the dismissed set. For example, five notices with two of
    // their ids dismissed give three, and an empty list gives zero.
    val notificationCount = notifications.count { it.id !in dismissedNotifications }
    // Keyed on every captured value, so the handler is rebuilt whenever one of them changes and
    // otherwise stays the same instance across recompositions.
    val openSettings = remember(
        dismissKeyboard,
        hasCurrentActiveSheet,
        entryState,
        panelState,
        navigationState,
        assistantMode,
        assistantModeState,
        preferences,
        user
    ) {
        { dismissKeyboard()
            // An open sale sheet is left as it is.
            if (!hasCurrentActiveSheet || entryState.action != SheetAction.Sale) {
                if (hasCurrentActiveSheet) entryState.requestLeave {
                    panelState.value = null
                    navigationState.navigateTo(Page.HOME)
                    selectAssistantMode(
                        assistantMode, preferences, user, assistantModeState, AssistantMode.MANUAL
                    )
                    entryState.open(SheetAction.Sale)
                }
                else navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.SETTINGS
                )
            } }
    }
    // onGallery, onVat and onSettingsNav all go through navigateTo, so each asks an open sheet to
    // leave first. Unlike onSettings, onSettingsNav does not check for an open sale sheet.
    StartupEntryScreen(
        ownerName = ownerName,
        selectedDate = date,
        checkedNetSales = netSales,
        notificationCount = notificationCount,
        onSettings = openSettings,
        onGallery = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                // Targets the home page, through the same leave-then-navigate path as the other
                // buttons.
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.HOME
                ) }
        },
        onVat = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.VAT
                ) }
        },
        onVoice = remember(
            dismissKeyboard,
            entryState,
            panelState,
            navigationState,
            assistantMode,
            assistantModeState,
            preferences,
            user
        ) {
            { dismissKeyboard()
                // Voice is reached on the home page. After the leave request the page goes to home
                // and the assistant switches to voice instead of manual, which navigateTo would
                // force.
                entryState.requestLeave {
                    panelState.value = null
                    navigationState.navigateTo(Page.HOME)
                    selectAssistantMode(assistantMode, preferences, user, assistantModeState, AssistantMode.VOICE)
                } }
        },
        onSettingsNav = remember(
            dismissKeyboard,
            entryState,
            panelState,
            assistantMode,
            assistantModeState,
            preferences,
            user,
            navigationState
        ) {
            { dismissKeyboard()
                navigateTo(
                    entryState,
                    navigationState,
                    panelState,
                    assistantMode,
                    preferences,
                    user,
                    assistantModeState,
                    Page.SETTINGS
                ) }
        },
        onNotifications = remember(dismissKeyboard, navigation) {
            { dismissKeyboard(); navigation.onNotifications() }
        }
    )
}

/**
 * Fills the side panel. The string in panelState selects the notifications screen when it equals
 * NOTIFICATIONS and the evidence review for any other value, null included.
 */
@Composable
private fun PanelContent(
    notifications: List<LedgerNotice>,
    dismissedNotifications: Set<String>,
    onNoticeAction: (LedgerNotice) -> Unit,
    panelState: MutableState<String?>,
    dismissKeyboard: () -> Unit,
    entryState: LedgerEntryState,
    assistantMode: AssistantMode,
    assistantModeState: MutableState<String>,
    preferences: SharedPreferences,
    user: RestoredUser,
    navigationState: DaybookNavigationState,
    repository: LedgerRepository,
    receiptAttachmentRepository: ReceiptAttachmentRepository,
    canEditEvidence: Boolean,
    documentsState: State<List<DocumentEntity>>
) {
    // In both branches the back handler only sets the panel to null and leaves the page and
    // assistant mode untouched. The category and dismiss handlers hand the same shared state
    // objects to selectCategory and dismissNotifications.
    if ((panelState.value == "NOTIFICATIONS")) {
        LedgerNotificationsScreen(
            notifications = notifications,
            dismissedNotifications = dismissedNotifications,
            onNotice = onNoticeAction,
            onBack = remember(panelState) {
                { panelState.value = null }
            },
            onOpenCategory = remember(
                dismissKeyboard,
                panelState,
                entryState,
                navigationState,
                assistantMode,
                preferences,
                user,
                assistantModeState
            ) {
                { category ->
                    selectCategory(
                        dismissKeyboard,
                        panelState,
                        entryState,
                        navigationState,
                        assistantMode,
                        preferences,
                        user,
                        assistantModeState,
                        category
                    )
                }
            },
            onDismiss = remember(
                dismissKeyboard,
                panelState,
                entryState,
                navigationState,
                assistantMode,
                preferences,
                user,
                assistantModeState
            ) {
                {
                    dismissNotifications(
                        dismissKeyboard,
                        panelState,
                        entryState,
                        navigationState,
                        assistantMode,
                        preferences,
                        user,
                        assistantModeState
                    )
                }
            }
        )
    } else {
        // Reading documentsState here ties this branch to document updates, so the review screen
        // recomposes with the new list. canEditEvidence is passed through unchanged.
        val documents = documentsState.value
        EvidenceReviewScreen(
            documents = documents,
            repository = repository,
            receiptAttachmentRepository = receiptAttachmentRepository,
            canEdit = canEditEvidence,
            onBack = remember(panelState) {
                { panelState.value = null }
            }
        )
    }
}
