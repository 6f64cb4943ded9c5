/*
 * Outcome of validating a collection payment; it counts as valid exactly when no issue is set.
 */
package com.valtavia.daybook.ui.screens

internal data class CollectionPaymentValidation(
    val balanceAmount: Long? = null,
    val receivedAmount: Long? = null,
    val remainingBalance: Long? = null,
    val issue: LedgerPaymentInputIssue? = null,
) { val isValid get() = issue == null }
