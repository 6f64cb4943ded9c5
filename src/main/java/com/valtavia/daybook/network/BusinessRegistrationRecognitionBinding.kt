/*
 * Keeps OCR business-registration jobs tied to the request, attachment, shop, user and device they
 * were started for; every failed check throws IllegalArgumentException with a message. A job is
 * checked once when it comes back. After that, each polled update must keep the previous job's id,
 * request, kind and attachment, and a job restored from a recovery record must match that record.
 * Only then does applicable inspect the finished draft and pass it to the draft parser.
 */
package com.valtavia.daybook.network

object BusinessRegistrationRecognitionBinding {
    fun created(job: RecognitionJob, attachmentId: String, requestId: String): RecognitionJob {
        require(
            job.kind == "OCR_BUSINESS_REGISTRATION" &&
                job.attachmentId == attachmentId &&
                job.requestId == requestId,
        ) { "사업자등록증 인식 작업의 요청 정보가 일치하지 않습니다." }
        return job
    }

    /**
     * Kind is compared only with the previous job, so it stays fixed only if that job first passed
     * created or recovered.
     */
    fun polled(previous: RecognitionJob, updated: RecognitionJob): RecognitionJob {
        require(
            updated.id == previous.id &&
                updated.requestId == previous.requestId &&
                updated.kind == previous.kind &&
                updated.attachmentId == previous.attachmentId,
        ) { "사업자등록증 인식 상태가 원래 작업과 일치하지 않습니다." }
        return updated
    }

    fun recovered(
        updated: RecognitionJob,
        recovery: BusinessRegistrationRecognitionRecovery,
    ): RecognitionJob {
        // The recovery record holds no kind, so the kind is pinned to the literal here.
        require(
            updated.id == recovery.jobId &&
                updated.requestId == recovery.requestId &&
                updated.kind == "OCR_BUSINESS_REGISTRATION" &&
                updated.attachmentId == recovery.attachmentId,
        ) { "복구한 사업자등록증 인식 작업이 원래 요청과 일치하지 않습니다." }
        return updated
    }

    fun applicable(
        job: RecognitionJob,
        attachment: AttachmentInfo,
        shopId: String,
        userId: String,
        deviceId: String,
    ): BusinessRegistrationRecognitionDraft {
        require(attachment.purpose == "BUSINESS_PROFILE_SOURCE" && attachment.state == "READY") {
            "사업자 정보용 원본만 사용할 수 있습니다."
        }
        require(job.kind == "OCR_BUSINESS_REGISTRATION" && job.attachmentId == attachment.id && job.state == "SUCCEEDED") {
            "완료된 이 사업자등록증의 인식 결과만 사용할 수 있습니다."
        }
        val draft = requireNotNull(job.draft) { "인식 결과가 비어 있습니다." }
        // A missing schema_version reads as -1 and a missing review_required reads as false, so
        // both fail.
        require(
            draft.optInt("schema_version", -1) == 1 &&
                draft.optString("draft_type") == "OCR_BUSINESS_REGISTRATION_DRAFT" &&
                draft.optString("target_type") == "SHOP_PROFILE" &&
                draft.optBoolean("review_required", false),
        ) { "검토 가능한 사업자등록증 초안 형식이 아닙니다." }
        require(
            draft.optString("target_shop_id") == shopId &&
                draft.optString("requested_by_user_id") == userId &&
                draft.optString("requested_by_device_id") == deviceId,
        ) { "인식 결과가 현재 사용자·매장·기기와 일치하지 않습니다." }
        require(draft.optString("source_sha256") == attachment.sha256) {
            "인식 결과가 선택한 원본과 일치하지 않습니다."
        }
        return BusinessRegistrationRecognitionDraft.parse(draft)
    }
}
