/*
 * Builds a recognition job from a JSON object by mapping snake_case keys to fields, then rejects
 * any kind or state outside fixed sets, so callers get either a complete job or an exception.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class RecognitionJob(
    val id: String,
    val requestId: String,
    val kind: String,
    val attachmentId: String,
    val provider: String,
    val state: String,
    val attemptCount: Int,
    val draft: JSONObject?,
    val errorCode: String?,
    val createdAt: String,
    val updatedAt: String,
) {
    companion object {
        /**
         * Each required key is read with a get call, which throws JSONException when the key is
         * absent or has the wrong type, so a partial object never produces a job.
         */
        fun parse(value: JSONObject): RecognitionJob {
            val id = value.getString("id")
            val requestId = value.getString("request_id")
            val kind = value.getString("kind")
            val attachmentId = value.getString("attachment_id")
            val provider = value.getString("provider")
            val state = value.getString("state")
            val attemptCount = value.getInt("attempt_count")
            // optJSONObject yields null when draft is absent or not an object, so such a job
            // simply has no draft.
            val draft = value.optJSONObject("draft")
            val errorCode = value.nullableString("error_code")
            val createdAt = value.getString("created_at")
            val updatedAt = value.getString("updated_at")
            val job =
                RecognitionJob(
                    id = id,
                    requestId = requestId,
                    kind = kind,
                    attachmentId = attachmentId,
                    provider = provider,
                    state = state,
                    attemptCount = attemptCount,
                    draft = draft,
                    errorCode = errorCode,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                )
            // These checks run after construction, so an unknown value such as state "PENDING"
            // throws IllegalArgumentException and no job is returned.
            require(job.kind in setOf("OCR_RECEIPT", "OCR_BUSINESS_REGISTRATION", "VOICE_EXPENSE"))
            require(job.state in setOf("QUEUED", "RUNNING", "SUCCEEDED", "FAILED", "CANCELLED"))
            return job
        }
    }
}
