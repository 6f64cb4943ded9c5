/*
 * Sorts expenses into one of two buckets: purchases or operating expenses.
 */
package com.valtavia.daybook.data

enum class ExpenseBucket {
    PURCHASE,
    OPERATING_EXPENSE,
}
