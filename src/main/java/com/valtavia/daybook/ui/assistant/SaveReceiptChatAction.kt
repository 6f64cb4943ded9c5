/*
 * Sends the controller a different fixed follow-up phrase for this record's id.
 */
package com.valtavia.daybook.ui.assistant

suspend fun ReceiptChatController.saveReceipt(record: ReceiptChatRecord) =
    followUp("저장해줘", record.id)
