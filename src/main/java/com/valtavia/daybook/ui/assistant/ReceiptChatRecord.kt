/*
 * Holds one receipt chat session's state and converts it to and from a JSONObject. toJson writes
 * every field under snake_case keys along with SCHEMA_VERSION. fromJson reads the same keys back
 * and refuses any other version.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONArray
import org.json.JSONObject

data class ReceiptChatRecord(
	val id: String,
	val chatId: String,
	val attachmentId: String,
	val sha256: String,
	val instruction: String,
	val status: ReceiptChatStatus,
	val messages: List<ReceiptChatMessage>,
	val draft: ReceiptChatDraft? = null,
	val recognitionJson: String? = null,
	val mutationId: String? = null,
	val createdAt: Long = System.currentTimeMillis(),
	val error: String? = null,
) {
	fun toJson(): JSONObject =
		JSONObject()
			.put("schema_version", SCHEMA_VERSION)
			.put("id", id)
			.put("chat_id", chatId)
			.put("attachment_id", attachmentId)
			.put("sha256", sha256)
			.put("instruction", instruction)
			.put("status", status.name)
			.put(
				"messages",
				JSONArray().apply {
					// Messages are written in list order, so the index loop in fromJson rebuilds
					// them in the same order.
					messages.forEach { put(it.toJson()) }
				},
			)
			.putNullable("draft", draft?.toJson())
			.putNullable("recognition_json", recognitionJson)
			.putNullable("mutation_id", mutationId)
			.put("created_at", createdAt)
			.putNullable("error", error)

	companion object {
		const val SCHEMA_VERSION = 1

		fun fromJson(value: JSONObject): ReceiptChatRecord {
			// If schema_version is missing, getInt throws. A different number fails require before
			// any other key is read.
			require(value.getInt("schema_version") == SCHEMA_VERSION) { "지원하지 않는 영수증 채팅 형식입니다." }
			val array = value.getJSONArray("messages")
			// Status is stored by enum name, so renaming a ReceiptChatStatus constant makes
			// valueOf throw on older records.
			return ReceiptChatRecord(
				id = value.getString("id"),
				chatId = value.getString("chat_id"),
				attachmentId = value.getString("attachment_id"),
				sha256 = value.getString("sha256"),
				instruction = value.getString("instruction"),
				status = ReceiptChatStatus.valueOf(value.getString("status")),
				messages = List(array.length()) { index -> ReceiptChatMessage.fromJson(array.getJSONObject(index)) },
				draft = value.nullableObject("draft")?.toReceiptChatDraft(),
				recognitionJson = value.nullableString("recognition_json"),
				mutationId = value.nullableString("mutation_id"),
				createdAt = value.getLong("created_at"),
				error = value.nullableString("error"),
			)
		}
	}
}
