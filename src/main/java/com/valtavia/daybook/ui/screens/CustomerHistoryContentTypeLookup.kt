/*
 * Returns the content type for the list item at a given index; an index outside the list throws.
 */
package com.valtavia.daybook.ui.screens

private class CustomerHistoryContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
