package com.valtavia.daybook.ui.screens

/**
 * Maps a list index to the key of the item at that index.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of yielding a key.
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
