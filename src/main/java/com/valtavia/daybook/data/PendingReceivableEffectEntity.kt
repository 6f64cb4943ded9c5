/*
 * Room row that records how one mutation changes one receivable account, as Long deltas.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row for each mutation and account pair, and the index serves
 * lookups by receivableAccountId alone.
 */
@Entity(tableName = "pending_receivable_effects", primaryKeys = ["mutationId", "receivableAccountId"], indices = [Index("receivableAccountId")])
data class PendingReceivableEffectEntity(
    val mutationId: String,
    val receivableAccountId: String,
    val receivableDelta: Long,
    val netSaleDelta: Long = 0,
    val netOpeningDelta: Long = 0,
    val netReceivedDelta: Long = 0,
)
