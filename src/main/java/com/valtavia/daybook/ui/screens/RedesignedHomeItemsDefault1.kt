/*
 * Function that ignores its argument and always returns null.
 */
package com.valtavia.daybook.ui.screens

object RedesignedHomeItemsDefault1 : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
