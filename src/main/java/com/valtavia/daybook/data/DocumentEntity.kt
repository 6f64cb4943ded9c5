/*
 * Room stores each DocumentEntity as one row of the documents table. Unless passed in, id is a new
 * random UUID string and postedAt the current epoch milliseconds, both set at construction.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * These three indices are not unique, so rows may share any of these values.
 */
@Entity(tableName = "documents", indices = [Index("businessDate"), Index("customerId"), Index("localMutationId")])
data class DocumentEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val kind: DocumentKind,
    val businessDate: String,
    val grossAmount: Long,
    val memo: String,
    val customerId: String? = null,
    val customerName: String? = null,
    val expenseBucket: ExpenseBucket? = null,
    val evidenceType: EvidenceType = EvidenceType.NONE,
    val taxCategory: String = "UNKNOWN",
    val postedAt: Long = System.currentTimeMillis(),
    val serverVersion: Long? = null,
    val confirmedSeq: Long? = null,
    val originalDocumentId: String? = null,
    val reason: String? = null,
    val localMutationId: String? = null
)
