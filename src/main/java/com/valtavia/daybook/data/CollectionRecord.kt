/*
 * Holds one customer collection with its group id, business date, amount and receivables version.
 */
package com.valtavia.daybook.data

data class CollectionRecord(
    val collectionGroupId: String,
    val customerId: String,
    val customerName: String,
    val businessDate: String,
    val amount: Long,
    val receivablesVersion: Long,
)
