package com.valtavia.daybook.ui.assistant

import org.json.JSONObject

// Marks records left in PROCESSING as UNCERTAIN instead of retrying them automatically.
internal suspend fun BusinessRegistrationChatStore.recoverProcessing(
    chatId: String?,
): List<BusinessRegistrationChatRecord> {
    // A null chatId recovers PROCESSING records from every chat.
    chatId?.let { BusinessRegistrationChatStore.requireUuid(it, "채팅 식별자") }
    requireAccess()
    // Only the changed records are returned, and each is stored with its prior version.
    return recordRows().map { BusinessRegistrationChatRecord.fromJson(JSONObject(it.valueJson)) }
        .filter { it.status == ReceiptChatStatus.PROCESSING && (chatId == null || it.chatId == chatId) }
        .map { record ->
            record.copy(
                status = ReceiptChatStatus.UNCERTAIN,
                messages = record.messages + reply("이전 인식 결과를 확인하지 못했어요. 자동으로 다시 요청하지 않았습니다."),
                errorMessage = "이전 인식 결과를 확인하지 못했어요. 자동으로 다시 요청하지 않았습니다.",
            ).also { putRecord(it, record) }
        }
}
