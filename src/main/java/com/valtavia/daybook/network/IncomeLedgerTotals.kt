/*
 * Holds totals for one period, and both results are recomputed on each read, throwing
 * ArithmeticException if the subtraction overflows Long.
 */
package com.valtavia.daybook.network

data class IncomeLedgerTotals(
    val sales: Long,
    val expenses: Long,
    val referenceSales: Long,
    val referenceExpenses: Long,
    val unknownCount: Int,
    val unknownGross: Long,
    val hasRecords: Boolean,
) {
    val recordedResult: Long get() = Math.subtractExact(sales, expenses)

    val referenceResult: Long get() = Math.subtractExact(referenceSales, referenceExpenses)
}
