package com.valtavia.daybook.ui.screens

internal class SavedIncomeKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * i must lie within items; otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
