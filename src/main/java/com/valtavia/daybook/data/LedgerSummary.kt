/*
 * Holds four nullable Long totals: sales, expenses, receipts and receivable.
 */
package com.valtavia.daybook.data

data class LedgerSummary(
    val sales: Long?,
    val expenses: Long?,
    val receipts: Long?,
    val receivable: Long?,
)
