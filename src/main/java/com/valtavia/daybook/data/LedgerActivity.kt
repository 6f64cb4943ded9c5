/*
 * Holds one ledger activity row with optional customer name and evidence type.
 */
package com.valtavia.daybook.data

data class LedgerActivity(
    val id: String,
    val type: String,
    val businessDate: String,
    val amount: Long,
    val memo: String,
    val customerName: String?,
    val evidenceType: String?
)
