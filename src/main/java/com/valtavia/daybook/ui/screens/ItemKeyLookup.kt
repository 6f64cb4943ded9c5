package com.valtavia.daybook.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
