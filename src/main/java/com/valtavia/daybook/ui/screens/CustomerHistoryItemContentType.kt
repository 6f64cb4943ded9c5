package com.valtavia.daybook.ui.screens

// Maps a lazy list index to the content type of the item at that index.
private class CustomerHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Same bounds rule as the key lookup: index must be valid for items.
        return contentType(items[index])
    }

}
