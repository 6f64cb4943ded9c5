/*
 * Turns an index into a content type via contentType(items[index]); the result may be null.
 */
package com.valtavia.daybook.ui.screens

private class ItemTypeByIndex2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
