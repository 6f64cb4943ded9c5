package com.valtavia.daybook.ui.screens

/**
 * Key function that returns null for every item it receives, so the lazy list falls back to
 * position-based keys.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}

/** Default content type for list items: always null. */
fun nullItemKey(item: Any?): Nothing? = null
