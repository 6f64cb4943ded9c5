package com.valtavia.daybook.ui.assistant

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Private to this file; pairs one rendered page image with a page count.
 */
private data class DocumentPagePreview(
    val bitmap: ImageBitmap,
    val pageCount: Int,
)
