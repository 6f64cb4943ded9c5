/*
 * Carries the parsed sale amounts and at most one issue; it is valid exactly when no issue is set.
 */
package com.valtavia.daybook.ui.screens

internal data class SalePaymentValidation(
    val totalAmount: Long? = null,
    val receivedAmount: Long? = null,
    val receivableAmount: Long? = null,
    val issue: LedgerPaymentInputIssue? = null,
) {
    val isValid: Boolean get() = issue == null
}
