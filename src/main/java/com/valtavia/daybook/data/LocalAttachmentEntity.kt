/*
 * Room row for a locally stored attachment: its file, hash, size and upload state. A new row
 * defaults to a random UUID id, LOCAL_PENDING state and current-time timestamps.
 */
package com.valtavia.daybook.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The unique serverId index still lets many rows hold null in SQLite, so rows without a serverId
 * don't clash.
 */
@Entity(tableName = "local_attachments", indices = [Index("state"), Index(value = ["serverId"], unique = true)])
data class LocalAttachmentEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val localPath: String,
    val displayName: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val state: LocalAttachmentState = LocalAttachmentState.LOCAL_PENDING,
    val serverId: String? = null,
    val errorCode: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "'LEDGER_EVIDENCE'") val purpose: String = "LEDGER_EVIDENCE"
)
