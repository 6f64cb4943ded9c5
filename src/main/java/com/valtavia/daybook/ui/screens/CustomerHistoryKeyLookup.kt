/*
 * Returns the key computed for the list item at a given index; an index outside the list throws.
 */
package com.valtavia.daybook.ui.screens

private class CustomerHistoryKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
