/*
 * Holds one receipt chat message, defaulting to a random UUID id and the current time, and
 * rebuilds a message from JSON.
 */
package com.valtavia.daybook.ui.assistant

import java.util.UUID

import org.json.JSONObject

data class ReceiptChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Every key is read with a throwing getter, so a missing or mistyped field raises
         * JSONException.
         */
        internal fun fromJson(value: JSONObject): ReceiptChatMessage =
            ReceiptChatMessage(
                id = value.getString("id"),
                role = value.getString("role"),
                text = value.getString("text"),
                createdAt = value.getLong("created_at")
            )
    }
}
