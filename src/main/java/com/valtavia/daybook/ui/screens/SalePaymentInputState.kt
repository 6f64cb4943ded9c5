/*
 * Turns the sale total and received-amount text the user types into a SalePaymentValidation. Each
 * change returns a new copy, so callers must keep the state that is returned. While the private
 * followsTotal flag is set, a new total is copied into the received text. editReceived and
 * receiveNone clear that flag, and receiveAll sets it again. OCR drafts stay invalid until the
 * user makes an explicit receipt choice.
 */
package com.valtavia.daybook.ui.screens

internal data class SalePaymentInputState private constructor(
    val totalText: String,
    val receivedText: String,
    val receivedWasEdited: Boolean,
    val requiresExplicitReceiptConfirmation: Boolean,
    val isReceiptConfirmed: Boolean,
    private val followsTotal: Boolean,
) {
    /**
     * Example: in manual entry, a total of "5000" also sets received to "5000", but after
     * editReceived("2000") a new total leaves received at "2000".
     */
    fun updateTotal(value: String): SalePaymentInputState =
        copy(
            totalText = value,
            receivedText = if (followsTotal) value else receivedText,
        )

    /**
     * Typing a received amount counts as confirming the receipt.
     */
    fun editReceived(value: String): SalePaymentInputState =
        copy(
            receivedText = value,
            receivedWasEdited = true,
            isReceiptConfirmed = true,
            followsTotal = false,
        )

    fun receiveAll(): SalePaymentInputState =
        copy(
            receivedText = totalText,
            receivedWasEdited = false,
            isReceiptConfirmed = true,
            followsTotal = true,
        )

    /**
     * Received is set to "0" and stays there when the total changes later.
     */
    fun receiveNone(): SalePaymentInputState =
        copy(
            receivedText = "0",
            receivedWasEdited = false,
            isReceiptConfirmed = true,
            followsTotal = false,
        )

    fun reset(): SalePaymentInputState = manualEntry()

    /**
     * Checks the total, then confirmation, then the received amount, then received against total.
     * Only the first failure is returned, and totalAmount is kept once the total has parsed.
     */
    fun validate(): SalePaymentValidation {
        val total = parseLedgerAmount(
            text = totalText,
            field = LedgerPaymentField.TOTAL,
            allowZero = false,
        )
        if (total.issue != null) return SalePaymentValidation(issue = total.issue)
        if (requiresExplicitReceiptConfirmation && !isReceiptConfirmed) {
            return SalePaymentValidation(
                totalAmount = total.value,
                issue = LedgerPaymentInputIssue(
                    field = LedgerPaymentField.RECEIVED,
                    reason = LedgerPaymentIssueReason.CONFIRMATION_REQUIRED,
                ),
            )
        }
        val received = parseLedgerAmount(
            text = receivedText,
            field = LedgerPaymentField.RECEIVED,
            allowZero = true,
        )
        if (received.issue != null) {
            return SalePaymentValidation(
                totalAmount = total.value,
                issue = received.issue,
            )
        }
        // requireNotNull throws if a parse returned neither a value nor an issue.
        val totalAmount = requireNotNull(total.value)
        val receivedAmount = requireNotNull(received.value)
        if (receivedAmount > totalAmount) {
            return SalePaymentValidation(
                totalAmount = totalAmount,
                issue = LedgerPaymentInputIssue(
                    field = LedgerPaymentField.RECEIVED,
                    reason = LedgerPaymentIssueReason.EXCEEDS_TOTAL,
                ),
            )
        }
        // Example: a total of 10000 with 3000 received gives a receivable of 7000.
        return SalePaymentValidation(
            totalAmount = totalAmount,
            receivedAmount = receivedAmount,
            receivableAmount = totalAmount - receivedAmount,
        )
    }

    companion object {
        /**
         * A blank form that counts as confirmed, with received following the total.
         */
        fun manualEntry(): SalePaymentInputState =
            SalePaymentInputState(
                totalText = "",
                receivedText = "",
                receivedWasEdited = false,
                requiresExplicitReceiptConfirmation = false,
                isReceiptConfirmed = true,
                followsTotal = true,
            )

        /**
         * Received starts empty and unconfirmed, so validate reports CONFIRMATION_REQUIRED until
         * receiveAll, receiveNone or editReceived is called.
         */
        fun ocrDraft(totalText: String): SalePaymentInputState =
            SalePaymentInputState(
                totalText = totalText,
                receivedText = "",
                receivedWasEdited = false,
                requiresExplicitReceiptConfirmation = true,
                isReceiptConfirmed = false,
                followsTotal = false,
            )
    }
}
