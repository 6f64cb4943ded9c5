package com.valtavia.daybook.ui.screens

/** Maps an item index to the content type of the item at that index. */
class ItemsContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * The list must still hold the index. Null results are allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
