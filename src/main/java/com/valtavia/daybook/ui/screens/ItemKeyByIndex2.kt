/*
 * Turns an index into a key: reads items[index], then calls key on it.
 */
package com.valtavia.daybook.ui.screens

private class ItemKeyByIndex2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
