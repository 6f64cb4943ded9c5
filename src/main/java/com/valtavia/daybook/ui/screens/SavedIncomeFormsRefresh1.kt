package com.valtavia.daybook.ui.screens

internal class SavedIncomeFormsRefresh1(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    /**
     * Every invocation calls refreshSnapshots, including repeated calls made in quick succession.
     */
    override fun invoke() {
        state.refreshSnapshots()
    }
}
