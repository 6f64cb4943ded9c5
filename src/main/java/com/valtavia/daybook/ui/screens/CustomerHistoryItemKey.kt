package com.valtavia.daybook.ui.screens

// Maps a lazy list index to the key of the item at that index.
private class CustomerHistoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // index must be within items; an out-of-range index throws.
        return key(items[index])
    }

}
