package com.valtavia.daybook.ui.screens

/**
 * A UI-only parse result for the ledger 금액 field: the parsed value, or the input issue found.
 */
internal data class ParsedLedgerAmount(
    val value: Long? = null,
    val issue: LedgerPaymentInputIssue? = null
)
