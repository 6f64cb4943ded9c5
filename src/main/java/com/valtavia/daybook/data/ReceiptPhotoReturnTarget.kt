/*
 * An immutable value that holds a request id, a scope hash and a chat id that may be null.
 */
package com.valtavia.daybook.data

data class ReceiptPhotoReturnTarget(
    val requestId: String,
    val scopeHash: String,
    val chatId: String?,
)
