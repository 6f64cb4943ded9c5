/*
 * Turns a per-document key function into an index-based one; an out-of-range index throws.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity

private class FidelityItemKey(
    private val key: (DocumentEntity) -> Any,
    private val items: List<DocumentEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
