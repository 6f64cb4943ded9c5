/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.valtavia.daybook.ui.screens

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
