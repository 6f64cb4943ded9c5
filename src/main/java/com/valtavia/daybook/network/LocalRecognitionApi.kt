/*
 * Answers a small set of API-style paths on the device from the local ledger database. Attachment
 * imports and new recognition requests run under one mutex, so they never interleave. Job reads
 * and cancellations do not take that mutex. A recognition job is stored as JSON under
 * "recognition:<request id>" before processing starts and is rewritten with its outcome
 * afterwards, so repeating a request returns the stored job instead of processing again.
 */
package com.valtavia.daybook.network

import android.util.Base64
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.LocalPrivateStateEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LocalRecognitionApi(
    private val db: LedgerDatabase,
    private val attachments: () -> ReceiptAttachmentRepository,
    private val process: suspend (JSONObject) -> JSONObject,
) {
    private val gate = Mutex()

    /**
     * Returns null for any path and method pair that no branch matches, such as a GET on the
     * recognition jobs path.
     */
    suspend fun handle(path: String, method: String, body: String?): JSONObject? {
        // The query string is dropped first, so "/api/v1/jobs/abc?x=1" is handled as
        // "/api/v1/jobs/abc".
        val pure = path.substringBefore('?')
        return when {
            pure == "/api/v1/recognition/jobs" && method == "POST" -> gate.withLock { recognize(JSONObject(requireNotNull(body))) }
            pure.startsWith("/api/v1/jobs/") -> {
                // Takes the segment after the prefix, so "/api/v1/jobs/abc/cancel" yields "abc".
                // Other methods or suffixes simply return the stored job.
                val id = pure.removePrefix("/api/v1/jobs/").substringBefore('/')
                val row = db.privateDao().value("recognition:$id")
                    ?: error("기기에 저장된 인식 결과를 찾을 수 없습니다.")
                val job = JSONObject(row.valueJson)
                // put changes the job object in place, so the returned job also shows CANCELLED.
                if (method == "POST" && pure.endsWith("/cancel") && job.getString("state") !in setOf("SUCCEEDED", "FAILED")) {
                    db.privateDao().put(row.copy(valueJson = job.put("state", "CANCELLED").toString()))
                }
                job
            }
            // Matches exactly 36 lowercase hex digits or hyphens, the length of a canonical UUID
            // string.
            method == "GET" && pure.matches(Regex("/api/v1/attachments/[0-9a-f-]{36}")) ->
                requireNotNull(db.dao().localAttachment(pure.substringAfterLast('/'))).let(::attachmentJson)
            else -> null
        }
    }

    suspend fun import(requestId: String, bytes: ByteArray, mimeType: String, sha256: String, purpose: String): AttachmentInfo = gate.withLock {
        // The UUID round trip rejects non-canonical ids such as uppercase ones, because toString
        // writes lowercase.
        require(UUID.fromString(requestId).toString() == requestId)
        require(purpose in setOf("LEDGER_EVIDENCE", "BUSINESS_PROFILE_SOURCE"))
        // A repeated request id returns the existing attachment only if hash, type, size and
        // purpose all match; otherwise it throws.
        db.dao().localAttachment(requestId)?.let {
            require(it.sha256 == sha256 && it.mimeType == mimeType && it.byteSize == bytes.size.toLong() && it.purpose == purpose) { "같은 첨부 요청의 내용이 달라졌습니다." }
            return AttachmentInfo.parse(attachmentJson(it))
        }
        val now = Instant.now().toString()
        val info = AttachmentInfo(requestId, mimeType, bytes.size.toLong(), sha256, "READY", null, now, now, purpose = purpose)
        attachments().importServerCopy(info, bytes)
        info
    }

    private suspend fun recognize(input: JSONObject): JSONObject {
        val requestId = input.getString("request_id")
        val attachmentId = input.getString("attachment_id")
        val kind = input.getString("kind")
        // Same canonical-id check as import, plus a limit to the two recognition kinds.
        require(UUID.fromString(requestId).toString() == requestId && kind in setOf("OCR_RECEIPT", "OCR_BUSINESS_REGISTRATION"))
        val key = "recognition:$requestId"
        // A stored job is returned without reprocessing, but only for the same attachment and
        // kind.
        db.privateDao().value(key)?.let {
            val job = JSONObject(it.valueJson)
            require(job.getString("attachment_id") == attachmentId && job.getString("kind") == kind)
            // A job left RUNNING by an earlier attempt has an unknown outcome.
            if (job.getString("state") == "RUNNING") {
                db.privateDao().put(it.copy(valueJson = job.put("state", "FAILED").put("error_code", "RECOGNITION_RESULT_UNCERTAIN").toString()))
            }
            return job
        }
        val attachment = requireNotNull(db.dao().localAttachment(attachmentId))
        // OCR_RECEIPT needs LEDGER_EVIDENCE, and any other allowed kind needs
        // BUSINESS_PROFILE_SOURCE.
        require(attachment.purpose == if (kind == "OCR_RECEIPT") "LEDGER_EVIDENCE" else "BUSINESS_PROFILE_SOURCE")
        val bytes = attachments().contentBytes(attachmentId)
        val now = Instant.now().toString()
        val job = JSONObject().put("id", requestId).put("request_id", requestId).put("attachment_id", attachmentId).put("kind", kind)
            .put("provider", "openai").put("state", "RUNNING").put("attempt_count", 1).put("draft", JSONObject.NULL)
            .put("error_code", JSONObject.NULL).put("created_at", now).put("updated_at", now)
        // The job is saved as RUNNING before the call, so an interrupted run leaves RUNNING for
        // the next identical request to mark FAILED.
        db.privateDao().put(LocalPrivateStateEntity(key, job.toString(), 1L))
        try {
            val result = process(JSONObject().put("request_id", requestId).put("kind", kind).put("mime_type", attachment.mimeType).put("sha256", attachment.sha256).put("content_base64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
            // The result must echo the request and kind, carry the attachment's hash and declare
            // TRANSIENT retention. A mismatch throws into the catch below and is recorded as
            // RECOGNITION_RESULT_UNCERTAIN.
            require(result.getString("request_id") == requestId && result.getString("kind") == kind && result.getString("source_sha256") == attachment.sha256 && result.getString("retention") == "TRANSIENT")
            job.put("state", "SUCCEEDED").put("draft", result.getJSONObject("draft"))
        } catch (throwable: Throwable) {
            // An ApiException keeps its own code; any other throwable becomes
            // RECOGNITION_RESULT_UNCERTAIN.
            job.put("state", "FAILED").put("error_code", (throwable as? ApiException)?.code ?: "RECOGNITION_RESULT_UNCERTAIN")
            // Persist the failure even though the coroutine is being cancelled, then propagate the cancellation.
            if (throwable is CancellationException) {
                withContext(NonCancellable) { db.privateDao().put(LocalPrivateStateEntity(key, job.toString(), 1L)) }
                throw throwable
            }
        }
        // Success and non-cancellation failures are saved here with a fresh updated_at. The
        // cancellation path above saves without changing it.
        db.privateDao().put(LocalPrivateStateEntity(key, job.put("updated_at", Instant.now().toString()).toString(), 1L))
        return job
    }

    /**
     * Converts the epoch-millisecond timestamps to ISO-8601 strings. The deletion and expiry
     * fields are always null.
     */
    private fun attachmentJson(row: LocalAttachmentEntity): JSONObject = JSONObject().put("id", row.id).put("mime_type", row.mimeType).put("byte_size", row.byteSize).put("sha256", row.sha256).put("upload_state", row.state.name).put("failure_code", row.errorCode ?: JSONObject.NULL).put("created_at", Instant.ofEpochMilli(row.createdAt).toString()).put("completed_at", Instant.ofEpochMilli(row.updatedAt).toString()).put("purpose", row.purpose).put("deleted_at", JSONObject.NULL).put("deletion_reason", JSONObject.NULL).put("expires_at", JSONObject.NULL)
}
