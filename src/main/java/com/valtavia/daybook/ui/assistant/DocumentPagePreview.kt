package com.valtavia.daybook.ui.assistant

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Pairs one rendered page image with a page count (ReceiptChatPhoto).
 */
internal data class DocumentPagePreview(
    val bitmap: ImageBitmap,
    val pageCount: Int,
)
