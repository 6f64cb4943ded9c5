/*
 * Wraps changeMode in a one-argument lambda that UI code can hold as a mode-change handler, with
 * every other argument captured once, when the callback is built.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.LedgerEntryState

internal fun changeModeCallback(
    assistantMode: AssistantMode,
    entry: LedgerEntryState,
    extraScreen: MutableState<String?>,
    assistantPreferences: SharedPreferences,
    restored: RestoredUser,
    assistantModeName: MutableState<String>
): (AssistantMode) -> Unit {
    // The MutableState and SharedPreferences holders are shared, so changeMode works on their
    // current contents, while the captured references themselves stay fixed.
    return { mode -> changeMode(assistantMode, entry, extraScreen, assistantPreferences, restored, assistantModeName, mode) }
}
