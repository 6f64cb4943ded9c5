package com.valtavia.daybook.ui.screens

/**
 * Takes no row or id; closeSnapshot receives nothing but the state itself.
 */
private class CloseSnapshotAction(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.closeSnapshot()
    }
}
