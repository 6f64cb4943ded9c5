package com.valtavia.daybook.ui.screens

/**
 * Same call as SavedTaxFormsRefreshTwo: both just trigger refreshSnapshots on the state.
 */
private class SavedTaxFormsRefreshOne(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.refreshSnapshots()
    }
}
