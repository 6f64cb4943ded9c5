/*
 * Pairs a recognition job with its attachment and lets its draft be applied only after the
 * original file bytes are re-hashed on the client. withVerifiedSource checks that the job
 * succeeded for this attachment, compares a SHA-256 hex digest with the attachment's hash and
 * stores a verification. canApplyDraft requires that stored verification to match the current job,
 * attachment and hash.
 */
package com.valtavia.daybook.network

import java.security.MessageDigest

// 백엔드가 계산한 첨부 파일 해시와 클라이언트가 다시 읽은 원본 파일의 해시를 대조한다.
data class BusinessRegistrationRecognitionResult(
    val attachment: AttachmentInfo,
    val job: RecognitionJob,
    val draft: BusinessRegistrationRecognitionDraft?,
    val sourceVerification: BusinessRegistrationSourceVerification? = null,
) {
    fun withVerifiedSource(bytes: ByteArray): BusinessRegistrationRecognitionResult {
        require(job.state == "SUCCEEDED" && draft != null && job.attachmentId == attachment.id) {
            "완료된 인식 작업의 원본만 확인할 수 있습니다."
        }
        // Masking each byte to 0..255 and padding it to two digits gives 64 lowercase hex
        // characters; for example, byte 0x0A becomes "0a".
        val sourceSha256 = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { byte -> byte.toInt().and(0xff).toString(16).padStart(2, '0') }
        require(sourceSha256 == attachment.sha256) { "원본 파일 해시가 일치하지 않습니다." }
        return copy(
            sourceVerification = BusinessRegistrationSourceVerification(
                jobId = job.id,
                attachmentId = attachment.id,
                sourceSha256 = sourceSha256,
            ),
        )
    }

    fun canApplyDraft(): Boolean =
        draft != null &&
            job.state == "SUCCEEDED" &&
            sourceVerification == BusinessRegistrationSourceVerification(
                jobId = job.id,
                attachmentId = attachment.id,
                sourceSha256 = attachment.sha256,
            )

    fun withoutSourceVerification(): BusinessRegistrationRecognitionResult = copy(sourceVerification = null)
}
