/*
 * Parses typed payment amounts into whole numbers, attaching a field-tagged issue on failure, and
 * checks a known balance. Parsing rejects empty text, then non-digits, then values outside the
 * allowed range, in that order.
 */
package com.valtavia.daybook.ui.screens

/**
 * Inclusive upper bound for every parsed amount.
 */
internal const val LEDGER_PAYMENT_MAX_AMOUNT = 999_999_999_999L

internal fun collectionRemainingDifference(balance: Long, receivedText: String): Long? =
    CollectionPaymentInputState.forBalance(balance).editReceived(receivedText).validate().remainingBalance

internal fun parseLedgerAmount(text: String, field: LedgerPaymentField, allowZero: Boolean): ParsedLedgerAmount {
    if (text.isEmpty()) {
        return ParsedLedgerAmount(
            null,
            LedgerPaymentInputIssue(field, LedgerPaymentIssueReason.REQUIRED),
        )
    }
    // Checked before toLongOrNull, so signed text such as "-5" or "+5" reports a digit problem
    // rather than a range problem.
    if (!text.all(Char::isDigit)) {
        return ParsedLedgerAmount(
            null,
            LedgerPaymentInputIssue(field, LedgerPaymentIssueReason.WHOLE_WON_REQUIRED),
        )
    }
    // Null here can only mean the digits overflow Long, which is reported as OUT_OF_RANGE.
    val amount = text.toLongOrNull()
    val minimum = if (allowZero) 0L else 1L
    return if (amount == null || amount !in minimum..LEDGER_PAYMENT_MAX_AMOUNT) {
        ParsedLedgerAmount(
            null,
            LedgerPaymentInputIssue(field, LedgerPaymentIssueReason.OUT_OF_RANGE),
        )
    } else {
        ParsedLedgerAmount(amount)
    }
}

/**
 * A zero or negative balance yields an OUT_OF_RANGE issue on BALANCE; null means the balance is
 * valid.
 */
internal fun validateKnownBalance(balance: Long): LedgerPaymentInputIssue? =
    if (balance > 0L) {
        null
    } else {
        LedgerPaymentInputIssue(LedgerPaymentField.BALANCE, LedgerPaymentIssueReason.OUT_OF_RANGE)
    }
