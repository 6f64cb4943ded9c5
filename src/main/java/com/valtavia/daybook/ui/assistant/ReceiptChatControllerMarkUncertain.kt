/*
 * Sets a receipt chat record to UNCERTAIN with a fixed error message and writes it back through
 * the controller's store.
 */
package com.valtavia.daybook.ui.assistant

/**
 * A null record gives a successful Result holding null, and an exception from the store is
 * returned in the Result rather than thrown.
 */
internal suspend fun ReceiptChatController.markUncertain(record: ReceiptChatRecord?): Result<Unit?> = runCatching {
    record?.let { current ->
        val updated = current.copy(status = ReceiptChatStatus.UNCERTAIN, error = "인식이 중단됐어요. 자동으로 재요청하지 않았습니다.")
        store.update(updated)
    }
}
