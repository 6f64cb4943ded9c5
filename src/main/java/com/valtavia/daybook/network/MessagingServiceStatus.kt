/*
 * Parses the messaging service status, requiring the enabled, available and provider fields and
 * treating reason and sender number as optional.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class MessagingServiceStatus(
    val enabled: Boolean,
    val available: Boolean,
    val reason: String?,
    val senderNumber: String?,
    val provider: String,
) {
    companion object {
        fun parse(value: JSONObject): MessagingServiceStatus {
            // getBoolean throws JSONException when the key is missing or not boolean-like.
            val enabled = value.getBoolean("enabled")
            val available = value.getBoolean("available")
            val reason = nullableString(value, "reason")
            val senderNumber = nullableString(value, "sender_number")
            val provider = value.getString("provider")
            // Any provider other than SOLAPI throws, so no status is returned.
            require(provider == "SOLAPI") { "지원하지 않는 문자 공급자입니다." }
            return MessagingServiceStatus(enabled, available, reason, senderNumber, provider)
        }
    }
}
