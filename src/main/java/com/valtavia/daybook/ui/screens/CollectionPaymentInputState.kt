/*
 * Holds the text typed for a collection's received amount and checks it against a known balance:
 * forBalance starts the input prefilled with the full balance, editReceived records typing, and
 * validate turns the current text into a CollectionPaymentValidation.
 */
package com.valtavia.daybook.ui.screens

/**
 * Validates the received amount of a collection against a known balance.
 */
internal data class CollectionPaymentInputState private constructor(
    val balance: Long,
    val receivedText: String,
    val receivedWasEdited: Boolean,
) {
    fun validate(): CollectionPaymentValidation {
        // A balance rejected by validateKnownBalance stops validation before the text is parsed,
        // so that result carries no balanceAmount.
        validateKnownBalance(balance)?.let {
            return CollectionPaymentValidation(issue = it)
        }
        val parsed = parseLedgerAmount(
            receivedText,
            LedgerPaymentField.COLLECTION_RECEIVED,
            allowZero = false,
        )
        if (parsed.issue != null) return CollectionPaymentValidation(
            balanceAmount = balance,
            issue = parsed.issue,
        )
        val received = requireNotNull(parsed.value)
        // Paying exactly the balance passes; for example, balance 500 with received 200 leaves
        // remainingBalance 300.
        if (received > balance) return CollectionPaymentValidation(
            balanceAmount = balance,
            issue = LedgerPaymentInputIssue(
                LedgerPaymentField.COLLECTION_RECEIVED,
                LedgerPaymentIssueReason.EXCEEDS_BALANCE,
            ),
        )
        return CollectionPaymentValidation(
            balanceAmount = balance,
            receivedAmount = received,
            remainingBalance = balance - received,
        )
    }

    fun editReceived(value: String) = copy(receivedText = value, receivedWasEdited = true)
    /**
     * Drops any edit and prefills the full balance again.
     */
    fun reset() = forBalance(balance)

    companion object {
        fun forBalance(balance: Long) = CollectionPaymentInputState(
            balance = balance,
            receivedText = balance.toString(),
            receivedWasEdited = false,
        )
    }
}
