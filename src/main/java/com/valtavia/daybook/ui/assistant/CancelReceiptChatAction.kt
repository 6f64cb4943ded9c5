/*
 * Sends the controller a fixed follow-up phrase for this record's id.
 */
package com.valtavia.daybook.ui.assistant

suspend fun ReceiptChatController.cancelReceipt(record: ReceiptChatRecord) =
    followUp("등록 취소", record.id)
