/*
 * Turns a per-balance content-type function into an index lookup by applying contentType to
 * items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerBalance

class CustomerBalanceContentType(
    private val contentType: (CustomerBalance) -> Any?,
    private val items: List<CustomerBalance>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
