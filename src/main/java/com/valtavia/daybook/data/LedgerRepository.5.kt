package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.time.Instant
import java.util.UUID

// This file shows part 4 of the LedgerRepository class: the review of document evidence.
// Members used here but declared in other parts:
//   private suspend fun <T> writeTransaction(key: List<Any?>, block: suspend () -> T): T
//   private suspend fun writeAllowed()
//   private suspend fun enqueue(e: MutationEnvelope, ids: List<String>)
class LedgerRepository(
    private val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot
) {
    /**
     * Records a review of a synced expense document's evidence and queues it for sync.
     * Returns the id of the queued mutation.
     */
    suspend fun reviewDocumentEvidence(
        document: DocumentEntity,
        expectedRevision: Long,
        evidenceType: EvidenceType,
        reference: String?,
        attachmentId: String?,
        attachmentSha256: String?,
        reviewMethod: EvidenceReviewMethod,
        deductibility: Deductibility
    ): String = writeTransaction(
        listOf(
            "review-evidence", document.id, expectedRevision, evidenceType, reference,
            attachmentId, attachmentSha256, reviewMethod, deductibility
        )
    ) {
        writeAllowed()
        require(document.kind == DocumentKind.EXPENSE && document.originalDocumentId == null) {
            "원 지출 기록의 증빙만 검토할 수 있습니다."
        }
        // The document must be confirmed by sync and have no pending local mutation.
        require(document.confirmedSeq != null && document.localMutationId == null) { "지출 기록을 먼저 동기화한 뒤 증빙을 검토하세요." }
        // Optimistic check: the caller must pass the latest stored review revision, so concurrent
        // reviews of one document cannot both pass.
        require(expectedRevision >= 0L && dao.latestEvidenceReviewRevision(document.id) == expectedRevision) {
            "증빙 검토 내용이 변경되었습니다. 최신 내용을 다시 확인하세요."
        }
        // Blank or whitespace-only references become null, and the length limit applies to the
        // trimmed text.
        val normalizedReference = reference?.trim()?.takeIf { it.isNotEmpty() }
        require(normalizedReference == null || normalizedReference.length <= 240) {
            "증빙 번호·메모는 240자 이하입니다."
        }
        require(reviewMethod in setOf(EvidenceReviewMethod.ATTACHMENT, EvidenceReviewMethod.MANUAL))
        when (reviewMethod) {
            EvidenceReviewMethod.ATTACHMENT -> {
                // Round-tripping through UUID rejects non-canonical spellings such as uppercase; a
                // null id throws inside runCatching and counts as invalid.
                require(runCatching { UUID.fromString(attachmentId).toString() == attachmentId }.getOrDefault(false)) { "업로드가 완료된 증빙 파일이 필요합니다." }
                // Only 64 lowercase hex characters pass, so uppercase digests are rejected.
                require(attachmentSha256 != null && attachmentSha256.matches(Regex("[0-9a-f]{64}"))) { "확인한 증빙 파일 해시가 필요합니다." }
            }
            EvidenceReviewMethod.MANUAL -> require(attachmentId == null && attachmentSha256 == null) { "직접 확인에는 첨부 식별자나 해시를 저장하지 않습니다." }
            EvidenceReviewMethod.NONE -> error("검토 방법을 선택하세요.")
        }
        // An EvidenceType.NONE review may be anything except ELIGIBLE.
        require(evidenceType != EvidenceType.NONE || deductibility != Deductibility.ELIGIBLE) { "증빙 없음은 공제 가능으로 판정할 수 없습니다." }
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val eventId = UUID.randomUUID().toString()
        // For example, reviewing at revision 3 stores the event as revision 4.
        val newRevision = expectedRevision + 1L
        dao.insertEvidenceReviewEvent(
            EvidenceReviewEventEntity(
                eventId, document.id, newRevision, evidenceType, normalizedReference,
                attachmentId, EvidenceReviewStatus.REVIEWED, Instant.now().toString(), attachmentSha256,
                reviewMethod, deductibility, mutationId = mutationId
            )
        )
        val payload = CanonicalJson.obj(
            "review_event_id" to eventId, "document_id" to document.id, "evidence_type" to evidenceType.name,
            "reference" to normalizedReference, "attachment_id" to attachmentId, "reviewed_content_sha256" to attachmentSha256,
            "review_method" to reviewMethod.name, "deductibility" to deductibility.name
        )
        val envelope = MutationEnvelope(
            mutationId, "REVIEW_DOCUMENT_EVIDENCE", epoch.writerEpoch, epoch.datasetEpoch, payload,
            CanonicalJson.obj("evidence_review" to expectedRevision), null
        )
        enqueue(envelope, listOf(document.id, eventId))
        mutationId
    }
}
