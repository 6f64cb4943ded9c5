package com.valtavia.daybook.ui.screens

/** Default content type for lazy list items: every item maps to null. */
object ItemsDefaultKeyNull : (Any?) -> Any? {
    /**
     * As an object, one instance is shared by every list.
     */
    override fun invoke(item: Any?): Any? = null
}
