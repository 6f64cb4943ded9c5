/*
 * Parses one payment-request event from JSON, accepting only the COMPOSER_OPENED status and a
 * positive balance snapshot. Any other value aborts with an IllegalArgumentException carrying a
 * Korean message.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class PaymentRequestEventInfo(
    val id: String,
    val requestId: String,
    val customerId: String,
    val status: String,
    val balanceSnapshot: Long,
    val messageSnapshot: String,
    val recipientPhoneSnapshot: String?,
    val createdAt: String
) {
    companion object {
        fun parse(value: JSONObject): PaymentRequestEventInfo {
            val id = value.getString("id")
            val requestId = value.getString("request_id")
            val customerId = value.getString("customer_id")
            val status = value.getString("status")
            // status stays a String field, although only this one value can pass.
            require(status == "COMPOSER_OPENED") { "지원하지 않는 입금 요청 상태입니다." }
            // The balance arrives as a JSON string rather than a number. toLong throws
            // NumberFormatException for text like "12.5" or for values beyond Long range. "0"
            // parses but fails the check below.
            val balanceSnapshot = value.getString("balance_snapshot").toLong()
            require(balanceSnapshot > 0L) { "입금 요청 잔액은 양수여야 합니다." }
            return PaymentRequestEventInfo(
                id = id,
                requestId = requestId,
                customerId = customerId,
                status = status,
                balanceSnapshot = balanceSnapshot,
                messageSnapshot = value.getString("message_snapshot"),
                recipientPhoneSnapshot = ApiResponseParser.nullableString(value, "recipient_phone_snapshot"),
                createdAt = value.getString("created_at")
            )
        }
    }
}
