package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository

private suspend fun uploadAndVerify(
    busy: MutableState<Boolean>,
    attachments: ReceiptAttachmentRepository,
    row: LocalAttachmentEntity,
    message: MutableState<String>,
) {
    busy.value = true
    // runCatching catches every throwable from upload and turns it into the shown message, so none
    // propagates to the caller.
    runCatching { attachments.upload(row.id) }.onSuccess {
        message.value = "업로드와 해시 검증을 완료했습니다. 장부 종류를 확인한 뒤 인식을 시작하세요."
    }.onFailure {
        message.value = it.toolFailure()
    }
    // Reached after both success and failure, so busy never stays set.
    busy.value = false
}
