/*
 * Holds a confirmed outgoing message with its customer and request identifiers and converts it to
 * and from JSON. Parsing always ends in validate, so a parsed request has passed the same checks
 * as one built directly and then validated.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class PendingMessagingRequest(
    val customerId: String,
    val requestId: String,
    val recipientPhone: String,
    val text: String,
    val confirmedAt: String,
    val stage: PendingMessagingStage = PendingMessagingStage.CONFIRMED,
) {
    fun validate(): PendingMessagingRequest {
        customerId.requireCanonicalUuid("고객 식별자가 올바르지 않습니다.")
        requestId.requireCanonicalUuid("요청 식별자가 올바르지 않습니다.")
        // Phone and text must already equal their normalized forms. A raw value that normalization
        // would change is rejected, not fixed.
        require(recipientPhone == MessagingWire.normalizePhone(recipientPhone))
        require(text == MessagingWire.normalizeText(text))
        require(confirmedAt.isNotBlank() && confirmedAt.length <= 64)
        return this
    }

    fun toJson(): JSONObject = JSONObject()
        .put("customer_id", customerId)
        .put("request_id", requestId)
        .put("recipient_phone", recipientPhone)
        .put("text", text)
        .put("confirmed_at", confirmedAt)
        .put("stage", stage.name)

    companion object {
        fun parse(value: JSONObject): PendingMessagingRequest = PendingMessagingRequest(
            customerId = value.getString("customer_id"),
            requestId = value.getString("request_id"),
            recipientPhone = value.getString("recipient_phone"),
            text = value.getString("text"),
            confirmedAt = value.getString("confirmed_at"),
            stage = PendingMessagingStage.valueOf(value.optString("stage", "CONFIRMED")),
        ).validate()
    }
}
