package com.valtavia.daybook.ui.screens

// Handler that keeps the sheet open when the user chooses to keep editing
private fun continueEditingAction(dismissState: LedgerSheetDismissState): () -> Unit =
    dismissState::continueEditing
