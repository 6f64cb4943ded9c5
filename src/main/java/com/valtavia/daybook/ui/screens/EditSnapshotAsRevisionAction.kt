package com.valtavia.daybook.ui.screens

/**
 * Takes no row; editSnapshotAsRevision receives nothing but the state itself.
 */
private class EditSnapshotAsRevisionAction(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.editSnapshotAsRevision()
    }
}
