/*
 * Writes a chat's focus row with the same key and JSON shape that documentFocus reads, checking
 * the chat id and any record id first. It runs outside a transaction, adds one to the stored
 * version starting from 1, and leaves updatedAt to the entity's default.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LocalPrivateStateEntity

import org.json.JSONObject

suspend fun ReceiptChatStore.setDocumentFocusBody(
    chatId: String,
    recordId: String?,
    kind: ChatDocumentKind,
) {
    ReceiptChatStore.requireUuid(chatId, "채팅 식별자")
    recordId?.let { ReceiptChatStore.requireUuid(it, "초안 식별자") }
    requireAccess()
    val key = "chat-document-focus:$chatId"
    val existing = privateDao.value(key)
    privateDao.put(
        LocalPrivateStateEntity(
            key = key,
            valueJson = JSONObject()
                .put("kind", kind.name)
                .put("record_id", recordId ?: JSONObject.NULL)
                .toString(),
            version = (existing?.version ?: 0L) + 1,
        ),
    )
}
