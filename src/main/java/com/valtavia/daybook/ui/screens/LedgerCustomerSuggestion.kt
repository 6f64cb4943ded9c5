package com.valtavia.daybook.ui.screens

/**
 * A customer from earlier sales or expenses, with its most recent document (the one whose entry
 * template can fill the form).
 */
data class LedgerCustomerSuggestion(
    val sourceDocumentId: String,
    val customerId: String?,
    val customerName: String,
    val recentGrossAmount: Long,
    val frequency: Int,
    val latestBusinessDate: String,
    val latestPostedAt: Long,
)
