package com.valtavia.daybook.ui.screens

/**
 * Holds one state object; every invocation triggers calculate on that same instance.
 */
internal class IncomeActionCalculate(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    override fun invoke() {
        state.calculate()
    }
}
