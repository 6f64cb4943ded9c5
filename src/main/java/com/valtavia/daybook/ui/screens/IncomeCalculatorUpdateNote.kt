package com.valtavia.daybook.ui.screens

internal class IncomeCalculatorUpdateNote(private val state: IncomeTaxFormWorkspaceState) : (String) -> Unit {
    /**
     * The note string is forwarded unchanged, including empty or blank text.
     */
    override fun invoke(note: String) {
        state.updateNote(note)
    }
}
