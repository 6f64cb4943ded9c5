package com.valtavia.daybook.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the result itself may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
