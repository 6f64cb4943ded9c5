/*
 * A function object that ignores its argument and always returns null.
 */
package com.valtavia.daybook.ui.screens

private object FidelityNoItemType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
