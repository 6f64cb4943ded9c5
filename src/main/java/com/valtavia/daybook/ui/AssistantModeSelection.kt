/*
 * Turns selectAssistantMode into an (AssistantMode) -> Unit callback, with preferences, user and
 * mode-name state fixed at construction.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode

/** Forwards an assistant mode choice to selectAssistantMode. */
class AssistantModeSelection(private val assistantMode: AssistantMode, private val assistantPreferences: SharedPreferences, private val restored: RestoredUser, private val assistantModeName: MutableState<String>) : (AssistantMode) -> Unit {
    /**
     * The chosen mode is passed last, separately from the captured assistantMode.
     */
    override fun invoke(mode: AssistantMode) = selectAssistantMode(assistantMode, assistantPreferences, restored, assistantModeName, mode)
}
