package com.valtavia.daybook.ui.screens

/**
 * Holds one state object; every invocation triggers save on that same instance.
 */
internal class IncomeActionSave(private val state: IncomeTaxFormWorkspaceState) : () -> Unit {
    override fun invoke() {
        state.save()
    }
}
