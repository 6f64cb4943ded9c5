package com.valtavia.daybook.ui.assistant

import java.util.UUID

internal suspend fun BusinessRegistrationChatStore.createRecord(
    chatId: String,
    attachmentId: String,
    sha256: String,
    instruction: String,
): BusinessRegistrationChatRecord {
    BusinessRegistrationChatStore.requireUuid(chatId, "채팅 식별자")
    BusinessRegistrationChatStore.requireUuid(attachmentId, "첨부 식별자")
    BusinessRegistrationChatStore.requireSha(sha256)
    requireAccess()
    profile()
    validateAttachment(attachmentId, sha256)
    val trimmed = instruction.trim()
    // Length is checked after trimming, so an instruction of only whitespace fails and one of
    // 2,000 characters plus surrounding spaces passes.
    require(trimmed.length in 1..2_000) { "요청은 1~2,000자로 입력하세요." }
    // One timestamp serves both the record and its first message, so they always match.
    val now = System.currentTimeMillis()
    return BusinessRegistrationChatRecord(
        id = UUID.randomUUID().toString(),
        chatId = chatId,
        attachmentId = attachmentId,
        attachmentSha256 = sha256,
        instruction = trimmed,
        status = ReceiptChatStatus.PROCESSING,
        messages = listOf(ReceiptChatMessage(role = "user", body = trimmed, createdAt = now)),
        createdAt = now,
    ).also {
        // Validation runs before putRecord, so a record that fails it is never written.
        validateRecord(it)
        putRecord(it, null)
    }
}
