package com.valtavia.daybook.data

/**
 * Per-customer balance, paired with the receivables version rather than the record version.
 */
data class CustomerBalance(
    val customerId: String,
    val customerName: String,
    val balance: Long,
    /** Receivables version, kept apart from the customer's record version. */
    val receivablesVersion: Long,
)
