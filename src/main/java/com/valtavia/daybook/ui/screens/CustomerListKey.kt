/*
 * Turns a per-item key function into an index lookup by applying key to items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerListItem

class CustomerListKey(
    private val key: (CustomerListItem) -> Any,
    private val items: List<CustomerListItem>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
