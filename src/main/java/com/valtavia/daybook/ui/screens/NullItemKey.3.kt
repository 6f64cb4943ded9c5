package com.valtavia.daybook.ui.screens

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
