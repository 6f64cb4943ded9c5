/*
 * One suggested ledger item with its recent amount, frequency and latest date.
 */
package com.valtavia.daybook.ui.screens

data class LedgerItemSuggestion(
    val sourceDocumentId: String,
    val itemLabel: String,
    val recentGrossAmount: Long,
    val frequency: Int,
    val latestBusinessDate: String,
)
