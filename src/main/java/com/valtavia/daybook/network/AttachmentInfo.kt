/*
 * Models an attachment's server metadata and builds it from a JSON object. The object is built
 * first and checked afterwards, so a missing required key fails inside org.json while a value
 * outside the fixed sets below throws IllegalArgumentException. The checked values are MIME type,
 * size, hash, upload state and purpose.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class AttachmentInfo(
    val id: String,
    val mimeType: String,
    val byteSize: Long,
    val sha256: String,
    val state: String,
    val failureCode: String?,
    val createdAt: String,
    val completedAt: String?,
    val deletedAt: String? = null,
    val deletionReason: String? = null,
    val expiresAt: String? = null,
    val purpose: String = "LEDGER_EVIDENCE",
) {
    companion object {
        val ALLOWED_MIME_TYPES: Set<String> = setOf(
            "image/jpeg",
            "image/png",
            "image/webp",
            "application/pdf",
        )

        /**
         * When the purpose key is absent, the attachment is read as LEDGER_EVIDENCE.
         */
        fun parse(value: JSONObject): AttachmentInfo {
            val parsed = AttachmentInfo(
                id = value.getString("id"),
                mimeType = value.getString("mime_type"),
                byteSize = value.getLong("byte_size"),
                sha256 = value.getString("sha256"),
                state = value.getString("upload_state"),
                failureCode = value.nullableString("failure_code"),
                createdAt = value.getString("created_at"),
                completedAt = value.nullableString("completed_at"),
                deletedAt = value.nullableString("deleted_at"),
                deletionReason = value.nullableString("deletion_reason"),
                expiresAt = value.nullableString("expires_at"),
                purpose = value.optString("purpose", "LEDGER_EVIDENCE"),
            )
            require(parsed.mimeType in ALLOWED_MIME_TYPES)
            // Both bounds are inclusive: a 0-byte file fails, 20,971,520 bytes passes, and
            // 20,971,521 bytes fails.
            require(parsed.byteSize in 1..20_971_520)
            // The digest must be exactly 64 lowercase hex characters, so an uppercase digest is
            // rejected.
            require(parsed.sha256.matches(Regex("[0-9a-f]{64}")))
            require(parsed.state in setOf("LOCAL_PENDING", "UPLOADING", "READY", "FAILED"))
            require(parsed.purpose in setOf("LEDGER_EVIDENCE", "BUSINESS_PROFILE_SOURCE"))
            return parsed
        }
    }
}
