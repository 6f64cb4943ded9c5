/*
 * Stores one review of a document's evidence at a given revision as a Room row. A new row gets a
 * random UUID id unless one is passed. It starts as REVIEWED with UNREVIEWED deductibility, and
 * its link, hash and sequence fields stay null until set.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only one row may exist for each documentId and revision pair, while localMutationId is indexed
 * without being unique.
 */
@Entity(tableName = "evidence_review_events", indices = [Index(value = ["documentId", "revision"], unique = true), Index("localMutationId")])
data class EvidenceReviewEventEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val revision: Long,
    val evidenceType: EvidenceType,
    val reference: String? = null,
    val attachmentId: String? = null,
    val reviewStatus: EvidenceReviewStatus = EvidenceReviewStatus.REVIEWED,
    val reviewedAt: String,
    val reviewedContentSha256: String? = null,
    val reviewMethod: EvidenceReviewMethod,
    val deductibility: Deductibility = Deductibility.UNREVIEWED,
    val confirmedSeq: Long? = null,
    val localMutationId: String? = null,
)
