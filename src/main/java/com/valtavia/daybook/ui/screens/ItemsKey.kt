package com.valtavia.daybook.ui.screens

/** Maps an item index to the key of the item at that index. */
class ItemsKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * An index outside items throws. The key lambda must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
