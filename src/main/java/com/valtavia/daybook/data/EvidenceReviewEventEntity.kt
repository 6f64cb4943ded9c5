package com.valtavia.daybook.data

import java.util.UUID

/**
 * Each constructor call draws a new random UUID id, but copy() keeps the existing id. A review
 * defaults to REVIEWED while deductibility stays UNREVIEWED.
 */
data class EvidenceReviewEventEntity(
    val id: String = UUID.randomUUID().toString(),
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
