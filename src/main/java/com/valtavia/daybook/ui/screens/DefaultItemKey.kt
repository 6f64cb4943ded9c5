/*
 * Provides one shared function object that returns null for every item.
 */
package com.valtavia.daybook.ui.screens

object DefaultItemKey : (Any) -> Nothing? {
    /**
     * The Nothing? return type allows no value except null.
     */
    override fun invoke(item: Any): Nothing? = null
}
