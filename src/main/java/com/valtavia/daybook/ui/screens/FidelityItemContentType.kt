/*
 * Turns a per-document content-type function into an index-based one by reading items[index]
 * first.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity

private class FidelityItemContentType(
    private val contentType: (DocumentEntity) -> Any?,
    private val items: List<DocumentEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
