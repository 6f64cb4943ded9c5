package com.valtavia.daybook.ui.screens

internal class IncomeSnapshotEditRevision(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    /**
     * Takes no arguments, so the state decides which snapshot becomes the revision.
     */
    override fun invoke() {
        state.editSnapshotAsRevision()
    }
}
