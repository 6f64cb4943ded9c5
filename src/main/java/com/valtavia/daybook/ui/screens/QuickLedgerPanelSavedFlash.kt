/*
 * Clears a true saved flag after 2.5 seconds; a false flag returns at once.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun clearSavedLedgerPanelAfterDelay(saved: MutableState<Boolean>) {
    if (saved.value) {
        delay(2_500)
        saved.value = false
    }
}
