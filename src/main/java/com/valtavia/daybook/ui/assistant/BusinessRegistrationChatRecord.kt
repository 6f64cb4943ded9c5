/*
 * Holds one business-registration chat exchange and rebuilds it from stored JSON: its attachment
 * and hash, the instruction, status, message history, and an optional draft, mutation id and
 * error. `fromJson` accepts only `schema_version` 1. It reads required fields with `getString`,
 * `getInt` and `getLong`, so any missing field throws, and it maps the status through
 * `ReceiptChatStatus.valueOf`, which throws on an unknown name.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONObject

data class BusinessRegistrationChatRecord(
    val id: String,
    val chatId: String,
    val attachmentId: String,
    val sha256: String,
    val instruction: String,
    val status: ReceiptChatStatus,
    val messages: List<ReceiptChatMessage>,
    val draft: BusinessRegistrationChatDraft? = null,
    val mutationId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val error: String? = null
) {
    companion object {
        internal fun fromJson(value: JSONObject): BusinessRegistrationChatRecord {
            require(value.getInt("schema_version") == 1)
            val messagesJson = value.getJSONArray("messages")
            return BusinessRegistrationChatRecord(
                value.getString("id"), value.getString("chat_id"),
                value.getString("attachment_id"), value.getString("sha256"),
                value.getString("instruction"),
                ReceiptChatStatus.valueOf(value.getString("status")),
                List(messagesJson.length()) {
                    // Messages are rebuilt by index, so they keep the order of the stored array.
                    val message = messagesJson.getJSONObject(it)
                    ReceiptChatMessage(
                        message.getString("id"),
                        message.getString("role"),
                        message.getString("text"),
                        message.getLong("created_at")
                    )
                },
                value.nullableObject("draft")?.toBusinessDraft(), value.nullableString("mutation_id"),
                value.getLong("created_at"), value.nullableString("error")
            )
        }
    }
}
