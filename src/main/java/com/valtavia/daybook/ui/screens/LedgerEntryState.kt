package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The entry sheet the ledger has open (null: none), with the guard that asks before a sheet with
 * unsaved input closes. Moving away from the ledger goes through requestLeave, which runs its
 * callback only once the open sheet has closed.
 */
class LedgerEntryState {
    var action by mutableStateOf<SheetAction?>(null)
        private set
    internal val dismissState = LedgerSheetDismissState()

    fun open(next: SheetAction) {
        dismissState.updateFormState(isDirty = false, isSaving = false)
        action = next
    }

    fun dismiss() {
        dismissState.updateFormState(isDirty = false, isSaving = false)
        action = null
    }

    fun closeAfterSave() = dismiss()

    /** Closes the sheet without asking, dropping its input. */
    fun reset() = dismiss()

    fun requestLeave(onLeave: () -> Unit = {}) {
        if (action == null) onLeave() else dismissState.requestDismiss { dismiss(); onLeave() }
    }
}
