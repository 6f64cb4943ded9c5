/*
 * Turns a per-item content-type function into an index lookup by applying contentType to items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerListItem

class CustomerListContentType(
    private val contentType: (CustomerListItem) -> Any?,
    private val items: List<CustomerListItem>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
