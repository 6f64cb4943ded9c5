/*
 * Writes the record back through the controller's store with UNCERTAIN status, an appended reply
 * message and the same error text. It returns null when there is no record. Any throwable from the
 * update is wrapped in a failure Result instead of propagating.
 */
package com.valtavia.daybook.ui.assistant

// Marks an interrupted recognition as uncertain without retrying it.
internal suspend fun sendBusinessRegistrationChat(
    record: BusinessRegistrationChatRecord?,
    controller: BusinessRegistrationChatController,
): Result<Unit>? {
    val startedRecord = record ?: return null
    return try {
        controller.store.update(
            startedRecord.copy(
                status = ReceiptChatStatus.UNCERTAIN,
                messages = startedRecord.messages + reply("인식이 중단됐어요. 자동으로 다시 요청하지 않았습니다."),
                error = "인식이 중단됐어요. 자동으로 다시 요청하지 않았습니다.",
            ),
        )
        Result.success(Unit)
    } catch (error: Throwable) {
        Result.failure(error)
    }
}
