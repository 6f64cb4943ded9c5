package com.valtavia.daybook.ui.screens

internal object SavedIncomeNullKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null, whatever type the item is.
     */
    override fun invoke(item: Any?): Nothing? = null
}
