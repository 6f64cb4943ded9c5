/*
 * Guards a bottom sheet against losing unsaved edits: dismiss requests and swipe-to-hide
 * transitions show a discard confirmation while the form is dirty, and are ignored while saving.
 * The caller keeps the form state current through updateFormState. The confirmation ends through
 * continueEditing, or through discard, which runs the stored dismiss action.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class LedgerSheetDismissState(initiallyDirty: Boolean = false) {
    var dirty by mutableStateOf(initiallyDirty)
        private set
    var saving by mutableStateOf(false)
        private set
    var discardConfirmationVisible by mutableStateOf(false)
        private set
    /**
     * Dismiss action held while the confirmation is shown; continueEditing and discard clear it.
     */
    private var pendingDismiss: (() -> Unit)? = null

    fun updateFormState(isDirty: Boolean, isSaving: Boolean) {
        dirty = isDirty
        saving = isSaving
        // Starting a save closes any open confirmation and drops the pending dismiss.
        if (isSaving) continueEditing()
    }

    fun requestDismiss(dismiss: () -> Unit) {
        if (saving) return
        if (!dirty) dismiss() else {
            pendingDismiss = dismiss
            discardConfirmationVisible = true
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    fun confirmSheetTransition(target: SheetValue): Boolean = when {
        // Only hiding is intercepted; any other target sheet value is allowed.
        target != SheetValue.Hidden -> true
        saving -> false
        dirty -> {
            discardConfirmationVisible = true
            false
        }
        else -> true
    }

    fun continueEditing() {
        discardConfirmationVisible = false
        pendingDismiss = null
    }

    fun discard(dismiss: () -> Unit) {
        if (saving) return
        // Prefers the action stored by requestDismiss; a swipe stores none, so the passed dismiss
        // runs.
        val action = pendingDismiss ?: dismiss
        pendingDismiss = null
        discardConfirmationVisible = false
        // Clearing dirty first lets a later hide transition pass confirmSheetTransition.
        dirty = false
        action()
    }
}
