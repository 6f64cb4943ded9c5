/*
 * Holds a returned receipt photo's request id, scope hash and optional chat id.
 */
package com.valtavia.daybook.ui.assistant

data class ReturnedReceiptPhoto(
    val requestId: String,
    val scopeHash: String,
    val chatId: String?
)
