/*
 * Asks the controller to edit the record, passing only its id.
 */
package com.valtavia.daybook.ui.assistant

suspend fun ReceiptChatController.editReceipt(record: ReceiptChatRecord) =
    edit(record.id)
