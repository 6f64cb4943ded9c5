package com.valtavia.daybook.ui.screens

// Maps a lazy-list index to the key of the item at that index.
private class SavedTaxFormsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
