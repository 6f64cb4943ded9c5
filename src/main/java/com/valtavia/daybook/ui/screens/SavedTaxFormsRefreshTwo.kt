package com.valtavia.daybook.ui.screens

/**
 * Same call as SavedTaxFormsRefreshOne: both just trigger refreshSnapshots on the state.
 */
private class SavedTaxFormsRefreshTwo(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.refreshSnapshots()
    }
}
