/*
 * Holds one sync-state row, keyed 1 by default: the cursor, three recorded generation epochs,
 * status, pending count and last outcome.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_state")
data class SyncStateEntity(
    @PrimaryKey val id: Int = 1,
    val cursor: String? = null,
    val datasetEpoch: String,
    val writerEpoch: Long,
    val authEpoch: String,
    val status: String = "IDLE",
    val pendingCount: Int = 0,
    val lastSuccessAt: Long? = null,
    val lastError: String? = null,
)
