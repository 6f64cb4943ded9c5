/*
 * Turns selectAssistantMode into a handler that takes only the chosen AssistantMode, with the
 * current mode, preferences, restored user and mode-name state bound when built.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode

internal fun selectAssistantModeCallback(
    assistantMode: AssistantMode,
    assistantPreferences: SharedPreferences,
    restored: RestoredUser,
    assistantModeName: MutableState<String>
): (AssistantMode) -> Unit {
    // The selected mode goes last, after the captured current mode.
    return { mode -> selectAssistantMode(assistantMode, assistantPreferences, restored, assistantModeName, mode) }
}
