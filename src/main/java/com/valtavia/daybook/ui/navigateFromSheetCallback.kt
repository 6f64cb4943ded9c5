/*
 * Produces a Page handler for navigation started from a sheet, calling navigateTo with state
 * captured at build time and the chosen page passed last.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.LedgerEntryState

internal fun navigateFromSheetCallback(
    entry: LedgerEntryState,
    navigation: DaybookNavigationState,
    extraScreen: MutableState<String?>,
    assistantMode: AssistantMode,
    assistantPreferences: SharedPreferences,
    restored: RestoredUser,
    assistantModeName: MutableState<String>
): (Page) -> Unit {
    // Because extraScreen and assistantModeName are passed as MutableState holders, navigateTo can
    // read or replace their current values rather than a snapshot.
    return { page -> navigateTo(entry, navigation, extraScreen, assistantMode, assistantPreferences, restored, assistantModeName, page) }
}
