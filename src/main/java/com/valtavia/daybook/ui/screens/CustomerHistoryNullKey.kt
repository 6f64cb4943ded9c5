/*
 * An item-to-value function that ignores its item and always returns null.
 */
package com.valtavia.daybook.ui.screens

private object CustomerHistoryNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
