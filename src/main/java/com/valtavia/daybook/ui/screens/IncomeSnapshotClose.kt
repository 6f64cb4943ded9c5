package com.valtavia.daybook.ui.screens

internal class IncomeSnapshotClose(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    /**
     * Takes no arguments; which snapshot gets closed is decided by the state.
     */
    override fun invoke() {
        state.closeSnapshot()
    }
}
