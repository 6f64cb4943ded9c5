/*
 * Data class holding one document's evidence: its type, review status, method and deductibility,
 * an optional attachment id and a revision number.
 */
package com.valtavia.daybook.data

data class EffectiveDocumentEvidence(
    val documentId: String,
    val evidenceType: EvidenceType,
    val reference: String?,
    val reviewStatus: EvidenceReviewStatus,
    val reviewMethod: EvidenceReviewMethod,
    val deductibility: Deductibility,
    val attachmentId: String?,
    val reviewedContentSha256: String?,
    val revision: Long
)
