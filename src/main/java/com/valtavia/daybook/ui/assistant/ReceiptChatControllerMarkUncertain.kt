package com.valtavia.daybook.ui.assistant

import kotlin.jvm.internal.Ref

/**
 * A null record skips the update; store errors return as a failed Result.
 */
internal suspend fun ReceiptChatController.markUncertain(record: Ref.ObjectRef<ReceiptChatRecord?>): Result<Unit?> = runCatching {
    record.element?.let { current ->
        val updated = current.copy(status = ReceiptChatStatus.UNCERTAIN, error = "인식이 중단됐어요. 자동으로 재요청하지 않았습니다.")
        store.update(updated)
    }
}
