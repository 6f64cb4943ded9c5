package com.valtavia.daybook.ui.screens

/**
 * Key function that returns null for every item it receives.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
