/*
 * Builds and maintains one customer's payment request text: create composes it from balance, tone
 * and an optional bank line, update reconciles later changes, edit and confirmCurrentBalance
 * record user actions, and handoffMessageOrNull gates its release.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.MessagingWire
import com.valtavia.daybook.ui.components.readableWon

/**
 * The customer-scoped request text. The text follows the unpaid balance only until the user
 * edits it; after the first edit, every manual character is authoritative.
 */
data class PaymentRequestDraftState(
    val customerId: String,
    val customerName: String,
    val currentBalance: Long,
    val gentle: Boolean,
    val bankLine: String?,
    val message: String,
    val editedByUser: Boolean,
    val balanceNeedsReview: Boolean
) {
    /**
     * Returns the same instance when nothing changed; for an edited draft the message is kept
     * while the fields follow, and any balance change sets balanceNeedsReview until
     * confirmCurrentBalance clears it.
     */
    fun update(customerName: String, balance: Long, gentle: Boolean, bankLine: String?): PaymentRequestDraftState {
        require(balance > 0) { "지급 요청은 남은 외상이 있을 때만 만들 수 있습니다." }
        val balanceChanged = balance != currentBalance
        if (!balanceChanged && customerName == this.customerName &&
            gentle == this.gentle && bankLine == this.bankLine
        ) return this
        if (editedByUser) {
            return copy(
                customerName = customerName,
                currentBalance = balance,
                gentle = gentle,
                bankLine = bankLine,
                balanceNeedsReview = balanceNeedsReview || balanceChanged
            )
        }
        // An unedited draft is rebuilt, so both flags reset to false.
        return create(customerId, customerName, balance, gentle, bankLine)
    }

    /**
     * Longer input is cut to its first 2,000 characters, the same cap create enforces.
     */
    fun edit(value: String): PaymentRequestDraftState = copy(
        message = value.take(2_000),
        editedByUser = true
    )

    fun confirmCurrentBalance(): PaymentRequestDraftState = copy(balanceNeedsReview = false)

    /**
     * Returns null unless the text is wire-safe, no balance review is pending, the balance is
     * positive and customerId passes isCanonicalUuid.
     */
    fun handoffMessageOrNull(): String? = message.takeIf {
        // Text passes only if normalization leaves it unchanged; a thrown exception counts as
        // failing.
        val wireSafe = runCatching { MessagingWire.normalizeText(it) == it }.getOrDefault(false)
        wireSafe && !balanceNeedsReview && currentBalance > 0L && isCanonicalUuid(customerId)
    }

    companion object {
        fun create(
            customerId: String,
            customerName: String,
            balance: Long,
            gentle: Boolean,
            bankLine: String?
        ): PaymentRequestDraftState {
            require(balance > 0) { "지급 요청은 남은 외상이 있을 때만 만들 수 있습니다." }
            val line = readableWon(balance)
            val opening = if (gentle) {
                "남은 외상 $line 확인 부탁드립니다. 편하실 때 입금해 주시면 감사하겠습니다."
            } else {
                "현재 미입금 금액은 ${line}입니다. 확인 후 입금 부탁드립니다."
            }
            val body = "$customerName 사장님, 안녕하세요. $opening${bankLine?.let { "\n$it" }.orEmpty()}"
            require(body.length <= 2_000) { "지급 요청 문구가 너무 깁니다." }
            return PaymentRequestDraftState(customerId, customerName, balance, gentle, bankLine, body, false, false)
        }
    }
}
