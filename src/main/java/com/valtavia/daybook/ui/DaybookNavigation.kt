/*
 * Keeps per-scope navigation state across configuration changes and lets the system back action
 * drive it. Back is intercepted only while no sheet is open and there is either history or a
 * non-MANUAL mode to leave.
 */
package com.valtavia.daybook.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.valtavia.daybook.ui.assistant.AssistantMode

@Composable
internal fun rememberDaybookNavigationState(scope: String): DaybookNavigationState =
    rememberSaveable(scope, saver = DaybookNavigationState.saver(scope)) {
        DaybookNavigationState()
    }

@Composable
internal fun DaybookNavigationBackHandler(
    navigation: DaybookNavigationState,
    mode: AssistantMode,
    sheetOpen: Boolean,
    onModeChange: (AssistantMode) -> Unit
) {
    val enabled = !sheetOpen && (navigation.canGoBack || mode != AssistantMode.MANUAL)
    val onBack = remember(navigation, mode, onModeChange) {
        { navigation.goBack(mode, onModeChange) }
    }
    BackHandler(enabled = enabled, onBack = onBack)
}
