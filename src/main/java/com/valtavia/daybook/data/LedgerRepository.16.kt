package com.valtavia.daybook.data

class LedgerRepository(private val dao: LedgerDao) {
    suspend fun reverseSale(
        original: DocumentEntity,
        amount: Long,
        businessDate: String,
        why: String,
    ) {
        reversePrincipal(
            original = original,
            amount = amount,
            businessDate = businessDate,
            why = why,
            opening = false,
        )
    }

    suspend fun reverseOpening(
        opening: OpeningAccount,
        amount: Long,
        businessDate: String,
        why: String,
    ) {
        // Throws IllegalArgumentException when the opening's document cannot be found, so a
        // missing document stops the reversal before any reversal work starts.
        val original = requireNotNull(dao.documentById(opening.documentId))
        reversePrincipal(
            original = original,
            amount = amount,
            businessDate = businessDate,
            why = why,
            opening = true,
        )
    }

    // Allocates the reversal over the original's tax lines and copies the evidence onto the
    // reversal document, preferring the latest review event over the original evidence record.
    private suspend fun reversalTaxRows(
        original: DocumentEntity,
        reversalDocumentId: String,
        amount: Long,
        mutationId: String,
    ): Pair<List<DocumentLineEntity>, DocumentEvidenceEntity> {
        val originalLines = dao.linesForDocument(original.id)
        // Runs one lookup per original line. Each line id maps to the reversal lines already
        // recorded against it, and the allocation receives this map.
        val previousByLine = originalLines.associate { it.id to dao.reversalLinesForOriginal(it.id) }
        val lines = TaxReversalAllocation.allocate(
            original.grossAmount,
            originalLines,
            previousByLine,
            amount,
            reversalDocumentId,
            mutationId,
        )
        // A missing evidence record throws with this message. This check comes after the
        // allocation, but nothing has been written by this point.
        val originalEvidence = requireNotNull(dao.evidenceForDocument(original.id)) {
            "원거래의 증빙 기록을 찾을 수 없습니다."
        }
        val latestReview = dao.latestEvidenceReviewEvent(original.id)
        // Every evidence field, including review status and content hash, comes from a single
        // source and is never mixed between the review event and the original record.
        val evidence = if (latestReview == null) {
            DocumentEvidenceEntity(
                documentId = reversalDocumentId,
                evidenceType = originalEvidence.evidenceType,
                reference = originalEvidence.reference,
                attachmentId = originalEvidence.attachmentId,
                reviewStatus = originalEvidence.reviewStatus,
                reviewedAt = originalEvidence.reviewedAt,
                reviewedContentSha256 = originalEvidence.reviewedContentSha256,
                reviewMethod = originalEvidence.reviewMethod,
                deductibility = originalEvidence.deductibility,
                createdMutationId = mutationId,
            )
        } else {
            DocumentEvidenceEntity(
                documentId = reversalDocumentId,
                evidenceType = latestReview.evidenceType,
                reference = latestReview.reference,
                attachmentId = latestReview.attachmentId,
                reviewStatus = latestReview.reviewStatus,
                reviewedAt = latestReview.reviewedAt,
                reviewedContentSha256 = latestReview.reviewedContentSha256,
                reviewMethod = latestReview.reviewMethod,
                deductibility = latestReview.deductibility,
                createdMutationId = mutationId,
            )
        }
        return lines to evidence
    }
}
