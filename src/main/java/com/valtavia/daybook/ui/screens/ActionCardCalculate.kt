package com.valtavia.daybook.ui.screens

/**
 * Click handler; forwards to calculate, holding no state of its own.
 */
private class ActionCardCalculate(
    private val state: TaxFormWorkspaceState,
) : () -> Unit {
    override fun invoke() {
        state.calculate()
    }
}
