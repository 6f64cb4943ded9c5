package com.valtavia.daybook.ui.screens

/**
 * Click handler that forwards to save on the shared workspace state.
 */
private class ActionCardSave(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.save()
    }
}
