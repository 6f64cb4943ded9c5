/*
 * Builds a send result from one response object, rejecting it unless its request id, status and
 * message type pass validation.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class MessagingSendResult(
    val requestId: String,
    val status: MessagingRequestStatus,
    val messageType: String,
    val providerMessageId: String?,
    val errorCode: String?,
) {
    /**
     * UNKNOWN and PENDING give false.
     */
    val terminal: Boolean
        get() = status == MessagingRequestStatus.ACCEPTED || status == MessagingRequestStatus.FAILED

    companion object {
        fun parse(value: JSONObject, expectedRequestId: String): MessagingSendResult {
            // The expected id is checked first, so a malformed id fails before any response field
            // is read.
            expectedRequestId.requireCanonicalUuid("요청 식별자가 올바르지 않습니다.")
            val requestId = value.getString("request_id")
            // Rejects a response that answers a different request.
            require(requestId == expectedRequestId) { "문자 응답의 요청 식별자가 다릅니다." }
            // valueOf throws IllegalArgumentException for any name outside the enum, including a
            // lowercase one.
            val status = MessagingRequestStatus.valueOf(value.getString("status"))
            val messageType = value.getString("message_type")
            // Any type other than SMS or LMS makes the parse throw.
            require(messageType == "SMS" || messageType == "LMS") { "지원하지 않는 문자 형식입니다." }
            return MessagingSendResult(
                requestId, status, messageType,
                providerMessageId = nullableString(value, "provider_message_id"),
                errorCode = nullableString(value, "error_code"),
            )
        }
    }
}
