/*
 * Holds one locally recorded text-message request event and converts it to and from a snake_case
 * JSON object. toJson writes every key, and parse reads the same keys back, checking the
 * identifiers, phone, text, status, type and timestamp before it builds the event. A toJson result
 * is therefore the input parse expects.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class LocalMessagingEvent(
    val eventId: String, val customerId: String, val requestId: String,
    val recipientPhone: String, val text: String, val status: MessagingRequestStatus,
    val messageType: String, val providerMessageId: String?, val errorCode: String?,
    val observedAt: String,
) {
    /**
     * Status is written by its enum name so that parse can restore it with valueOf. The nullable
     * fields are still written as explicit JSON nulls rather than left out, so every key is always
     * present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("event_id", eventId).put("customer_id", customerId).put("request_id", requestId)
        .put("recipient_phone", recipientPhone).put("text", text).put("status", status.name)
        .put("message_type", messageType)
        .put("provider_message_id", providerMessageId ?: JSONObject.NULL)
        .put("error_code", errorCode ?: JSONObject.NULL).put("observed_at", observedAt)

    companion object {
        fun parse(value: JSONObject): LocalMessagingEvent {
            val eventId = value.getString("event_id")
            eventId.requireCanonicalUuid("문자 이력 식별자가 올바르지 않습니다.")
            val customerId = value.getString("customer_id")
            customerId.requireCanonicalUuid("고객 식별자가 올바르지 않습니다.")
            val requestId = value.getString("request_id")
            requestId.requireCanonicalUuid("요청 식별자가 올바르지 않습니다.")
            val recipientPhone = MessagingWire.normalizePhone(value.getString("recipient_phone"))
            val text = MessagingWire.normalizeText(value.getString("text"))
            // An unknown status name makes valueOf throw IllegalArgumentException. A failed
            // require below throws the same exception.
            val status = MessagingRequestStatus.valueOf(value.getString("status"))
            val messageType = value.getString("message_type")
            require(messageType == "SMS" || messageType == "LMS")
            val providerMessageId = value.nullableString("provider_message_id")
            val errorCode = value.nullableString("error_code")
            val observedAt = value.getString("observed_at")
            require(observedAt.isNotBlank() && observedAt.length <= 64)
            return LocalMessagingEvent(
                eventId, customerId, requestId,
                recipientPhone,
                text, status, messageType,
                providerMessageId, errorCode, observedAt,
            )
        }
    }
}
