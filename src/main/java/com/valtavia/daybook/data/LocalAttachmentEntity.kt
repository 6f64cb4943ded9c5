package com.valtavia.daybook.data

import java.util.UUID

/**
 * Omitted defaults are evaluated per construction: a fresh UUID, and two separate clock reads that
 * may differ.
 */
data class LocalAttachmentEntity(
    val id: String = UUID.randomUUID().toString(),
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
    val purpose: String = "LEDGER_EVIDENCE"
)
