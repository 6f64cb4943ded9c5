/*
 * Turns a per-balance key function into an index lookup by applying key to items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerBalance

class CustomerBalanceKey(
    private val key: (CustomerBalance) -> Any,
    private val items: List<CustomerBalance>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
