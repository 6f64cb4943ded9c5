/*
 * Builds a no-argument back handler that passes the sheet, entry, navigation state, assistant
 * mode, preferences, restored user and mode name captured here to goBack.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.SheetAction

internal fun goBackCallback(
    sheet: SheetAction?,
    entry: LedgerEntryState,
    navigation: DaybookNavigationState,
    assistantMode: AssistantMode,
    assistantPreferences: SharedPreferences,
    restored: RestoredUser,
    assistantModeName: MutableState<String>
): () -> Unit {
    // The sheet is captured as passed, possibly null, so a callback built while a sheet was open
    // still hands that same sheet to goBack.
    return { goBack(sheet, entry, navigation, assistantMode, assistantPreferences, restored, assistantModeName) }
}
