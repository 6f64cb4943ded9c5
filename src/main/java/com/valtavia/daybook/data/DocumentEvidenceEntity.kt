/*
 * Room stores each DocumentEvidenceEntity as one row of document_evidence, tied to a document
 * through documentId. A new row defaults to no evidence type, unreviewed status and deductibility,
 * and no review method.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The unique documentId index allows at most one evidence row per document.
 */
@Entity(tableName = "document_evidence", indices = [Index(value = ["documentId"], unique = true), Index("localMutationId")])
data class DocumentEvidenceEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val evidenceType: EvidenceType = EvidenceType.NONE,
    val reference: String? = null,
    val attachmentId: String? = null,
    val reviewStatus: EvidenceReviewStatus = EvidenceReviewStatus.UNREVIEWED,
    val reviewedAt: String? = null,
    val reviewedContentSha256: String? = null,
    val reviewMethod: EvidenceReviewMethod = EvidenceReviewMethod.NONE,
    val deductibility: Deductibility = Deductibility.UNREVIEWED,
    val confirmedSeq: Long? = null,
    val localMutationId: String? = null
)
