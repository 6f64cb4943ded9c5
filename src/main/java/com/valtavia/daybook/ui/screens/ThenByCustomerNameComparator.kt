/*
 * Orders balances by the given comparator, then by customer name.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CustomerBalance

/** Applies [thenBy] first and breaks ties by customer name. */
fun thenByCustomerNameComparator(thenBy: Comparator<CustomerBalance>, a: CustomerBalance, b: CustomerBalance): Int {
    val base = thenBy.compare(a, b)
    return if (base != 0) {
        base
    } else {
        // An equal base result with names Kim and Lee gives a negative value, so Kim sorts first.
        compareValues(a.customerName, b.customerName)
    }
}
