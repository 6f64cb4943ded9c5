package com.valtavia.daybook.ui.screens

internal class SavedIncomeContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The list is captured at construction; out-of-range i throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
