/*
 * Checks that receipt recognition jobs still match the identifiers they belong to. Any mismatch
 * fails through require with IllegalArgumentException, and otherwise the job comes back as given.
 * Only applicable goes further: it requires a succeeded job and turns its checked draft into a
 * ReceiptRecognitionDraft.
 */
package com.valtavia.daybook.network

internal object ReceiptRecognitionBinding {
    fun created(
        job: RecognitionJob,
        attachmentId: String,
        requestId: String,
    ): RecognitionJob {
        // The kind is fixed to OCR_RECEIPT, so a job of another kind fails even when both ids
        // match.
        require(
            job.kind == "OCR_RECEIPT" &&
                job.attachmentId == attachmentId &&
                job.requestId == requestId,
        ) { "영수증 인식 작업의 요청 정보가 일치하지 않습니다." }
        return job
    }

    fun polled(previous: RecognitionJob, updated: RecognitionJob): RecognitionJob {
        // Compares against the earlier job, so id, request, kind and attachment may not drift,
        // while state and draft may change.
        require(
            updated.id == previous.id &&
                updated.requestId == previous.requestId &&
                updated.kind == previous.kind &&
                updated.attachmentId == previous.attachmentId,
        ) { "영수증 인식 상태가 원래 작업과 일치하지 않습니다." }
        return updated
    }

    fun recovered(
        updated: RecognitionJob,
        jobId: String,
        requestId: String,
        attachmentId: String,
    ): RecognitionJob {
        require(
            updated.id == jobId &&
                updated.requestId == requestId &&
                updated.kind == "OCR_RECEIPT" &&
                updated.attachmentId == attachmentId,
        ) { "복구한 영수증 인식 작업이 원래 요청과 일치하지 않습니다." }
        return updated
    }

    fun applicable(
        job: RecognitionJob,
        attachmentId: String,
        sourceSha256: String,
    ): ReceiptRecognitionDraft {
        require(
            job.kind == "OCR_RECEIPT" &&
                job.attachmentId == attachmentId &&
                job.state == "SUCCEEDED",
        ) { "완료된 이 영수증의 인식 결과만 사용할 수 있습니다." }
        val draft = job.draft
            ?: throw IllegalArgumentException("인식 결과가 비어 있습니다.")
        // schema_version must be 1, where a missing value reads as -1; review_required must be
        // true, where a missing flag reads as false and fails.
        require(
            draft.optInt("schema_version", -1) == 1 &&
                draft.optString("draft_type") == "OCR_RECEIPT_DRAFT" &&
                draft.optBoolean("review_required", false),
        ) { "검토 가능한 영수증 초안 형식이 아닙니다." }
        // A draft whose source_sha256 differs from the caller's hash is refused, even when the job
        // succeeded.
        require(draft.optString("source_sha256") == sourceSha256) {
            "인식 결과가 선택한 영수증 원본과 일치하지 않습니다."
        }
        return ReceiptRecognitionDraft.parse(draft)
    }
}
