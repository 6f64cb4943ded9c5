/*
 * Forwards the record's id to the controller's retry call.
 */
package com.valtavia.daybook.ui.assistant

suspend fun ReceiptChatController.retryReceipt(record: ReceiptChatRecord) =
    retry(record.id)
