/*
 * Room row for a confirmed mutation, one per mutation id, storing the entity, epochs and receipt
 * JSON.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * confirmedAt defaults to the time the object is built, not the insert time.
 */
@Entity(tableName = "confirmed_origins", indices = [Index("entityId"), Index("seq")])
data class ConfirmedOriginEntity(
    @PrimaryKey val mutationId: String,
    val entityId: String,
    val entityVersion: Long?,
    val seq: Long?,
    val originalWriterEpoch: Long,
    val originalDatasetEpoch: String,
    val receiptJson: String,
    val confirmedAt: Long = System.currentTimeMillis(),
)
