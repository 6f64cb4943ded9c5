package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// 아웃박스 (동기화 대기열)
@Entity(tableName = "outbox", indices = [Index("status"), Index("createdAt")])
data class OutboxEntity(
    @PrimaryKey val mutationId: String,
    val schemaVersion: Int = 1,
    val operation: String,
    val payloadJson: String,
    val expectedVersionsJson: String,
    val dependsOn: String?,
    val originalWriterEpoch: Long,
    val originalDatasetEpoch: String,
    val createdAt: Long = System.currentTimeMillis(),
    val status: OutboxStatus = OutboxStatus.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null
)
