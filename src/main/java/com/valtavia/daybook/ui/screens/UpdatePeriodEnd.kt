package com.valtavia.daybook.ui.screens

/**
 * Passes the raw text to the state unchanged, with no parsing here.
 */
private class UpdatePeriodEnd(
    private val state: JoytaxVatPreviewState,
) : (String) -> Unit {
    override fun invoke(value: String) = state.updatePeriodEnd(value)
}
