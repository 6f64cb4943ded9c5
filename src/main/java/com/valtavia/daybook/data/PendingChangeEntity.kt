/*
 * Room row for one queued change, keyed by mutationId, that tracks its status and optionally a
 * reason, a recommended action and a response JSON.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The status and createdAt indexes serve lookups by state and by age. Both timestamps are set at
 * construction, and copy() keeps them unless they are passed.
 */
@Entity(tableName = "pending_changes", indices = [Index("status"), Index("createdAt")])
data class PendingChangeEntity(
    @PrimaryKey val mutationId: String,
    val operation: String,
    val entityIdsJson: String,
    val status: PendingStatus = PendingStatus.QUEUED,
    val reason: String? = null,
    val recommendedAction: String? = null,
    val responseJson: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
