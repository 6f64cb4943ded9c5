/*
 * Uploads a business registration photo or PDF, starts an OCR recognition job for it, and polls
 * that job into a result that carries a draft only when the job succeeded. submit() stores a
 * recovery record in the secure store under scopeKey before the job exists, then stores it again
 * with the job id. recover() rebuilds the attachment and job from that record, and refresh()
 * checks an existing result once more. All three finish in poll().
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.UserSessionSnapshot
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.delay

class BusinessRegistrationRecognitionCoordinator(
    private val api: DaybookApi,
    private val secureStore: SecureSessionStore,
    private val scopeKey: String,
    private val identity: UserSessionSnapshot
) {
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }

    suspend fun submit(
        bytes: ByteArray,
        mimeType: String,
        onSourceStored: () -> Unit = {}
    ): BusinessRegistrationRecognitionResult {
        // Accepts from 1 byte up to 20,971,520 bytes (20 * 1024 * 1024), so an empty file is
        // rejected as well.
        require(bytes.isNotEmpty() && bytes.size <= 20 * 1024 * 1024) { "사업자등록증 파일은 20MB 이하여야 합니다." }
        require(mimeType in AttachmentInfo.ALLOWED_MIME_TYPES) { "사진 또는 PDF 파일을 선택해 주세요." }
        val uploadId = UUID.randomUUID().toString()
        // Each call uses a fresh random uploadId and sends the lowercase hex SHA-256 of the bytes
        // along with them.
        val info = api.uploadAttachment(uploadId, bytes, mimeType, sha256(bytes), "BUSINESS_PROFILE_SOURCE")
        // The upload counts only if the server returns the same purpose and the READY state.
        require(info.purpose == "BUSINESS_PROFILE_SOURCE" && info.state == "READY") { "사업자등록증 원본 업로드를 확인하지 못했습니다." }
        var recovery = BusinessRegistrationRecognitionRecovery(requestId = UUID.randomUUID().toString(), attachmentId = info.id, jobId = null)
        // The recovery is saved before the job is created, so recover() can resend the same
        // requestId if the app stops between these calls.
        secureStore.savePendingBusinessRegistrationRecognition(scopeKey, recovery)
        // The callback runs only after the recovery record is stored, and before the job is
        // created.
        onSourceStored()
        val job = BusinessRegistrationRecognitionBinding.created(
            api.createRecognitionJob("OCR_BUSINESS_REGISTRATION", info.id, recovery.requestId),
            info.id,
            recovery.requestId
        )
        // The record is saved again with the job id, replacing the one without it.
        recovery = recovery.copy(jobId = job.id)
        secureStore.savePendingBusinessRegistrationRecognition(scopeKey, recovery)
        return poll(info, job)
    }

    suspend fun recover(): BusinessRegistrationRecognitionResult? {
        val recovery = secureStore.pendingBusinessRegistrationRecognition(scopeKey) ?: return null
        val (info, job) = resolveBusinessRegistrationRecovery(
            recovery,
            api::attachmentInfo,
            api::createRecognitionJob,
            api::recognitionJob
        ) { secureStore.savePendingBusinessRegistrationRecognition(scopeKey, it) }
        return poll(info, job, automatic = false)
    }

    suspend fun refresh(current: BusinessRegistrationRecognitionResult): BusinessRegistrationRecognitionResult =
        poll(current.attachment, current.job, automatic = false, sourceVerification = current.sourceVerification)

    private suspend fun poll(
        attachment: AttachmentInfo,
        initial: RecognitionJob,
        automatic: Boolean = true,
        sourceVerification: BusinessRegistrationSourceVerification? = null
    ): BusinessRegistrationRecognitionResult {
        var job = initial
        // In automatic mode this allows up to 30 checks with a 1,500 ms delay before each, about
        // 45 s in all. Otherwise there is one check with no delay, because index 0 skips it.
        repeat(if (automatic) 30 else 1) { index ->
            if (job.state in setOf("QUEUED", "RUNNING")) {
                if (automatic || index > 0) delay(if (automatic) 1_500L else 0L)
                job = BusinessRegistrationRecognitionBinding.polled(job, api.recognitionJob(job.id))
            }
        }
        val draft = if (job.state == "SUCCEEDED") BusinessRegistrationRecognitionBinding.applicable(
            job, attachment, identity.shopId, identity.userId, identity.deviceId
        ) else null
        // An earlier verification is kept only if it equals the current job id, attachment id and
        // hash. Otherwise the result carries null.
        val verified = sourceVerification?.takeIf {
            it == BusinessRegistrationSourceVerification(job.id, attachment.id, attachment.sha256)
        }
        return BusinessRegistrationRecognitionResult(attachment, job, draft, verified)
    }
}
