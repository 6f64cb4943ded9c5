package com.valtavia.daybook.ui.screens

internal class SavedIncomeFormsRefresh2(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    /**
     * Calls the same refreshSnapshots method as SavedIncomeFormsRefresh1, on its own state.
     */
    override fun invoke() {
        state.refreshSnapshots()
    }
}
