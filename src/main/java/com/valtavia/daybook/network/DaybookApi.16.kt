package com.valtavia.daybook.network

import android.util.Base64
import com.valtavia.daybook.sync.CanonicalJson
import java.util.UUID
import okhttp3.OkHttpClient

class DaybookApi {
    private val attachmentDownloadHttp: OkHttpClient

    suspend fun listAttachments(): List<AttachmentInfo> {
        val array = userProtected("/api/v1/attachments", "GET").getJSONArray("attachments")
        return (0 until array.length()).map { AttachmentInfo.parse(array.getJSONObject(it)) }
    }

    suspend fun downloadAttachmentContent(id: String, migration: Boolean = false): ByteArray {
        // Round-tripping through UUID admits only the canonical lowercase hyphenated form;
        // malformed text throws, and uppercase input fails the require, so no other text is
        // spliced into the URL path.
        require(UUID.fromString(id).toString() == id)
        // Outside a migration, attachments are read from local data when it is available.
        if (!migration) {
            currentLocalData()?.let { return it.attachmentContentBytes(id) }
        }
        var content: ByteArray? = null
        val path = (if (migration) "/api/v1/privacy/attachments/" else "/api/v1/attachments/") + id + "/content"
        userProtected(path, "GET", client = attachmentDownloadHttp) { response, _ ->
            content = response.body?.bytes()
        }
        // Throws if the callback never set content or the response had no body.
        return requireNotNull(content)
    }

    suspend fun uploadAttachment(
        requestId: String,
        bytes: ByteArray,
        mimeType: String,
        sha256: String,
        purpose: String = "LEDGER_EVIDENCE",
    ): AttachmentInfo {
        // With local data present, the upload is never sent to the server.
        currentLocalData()?.let { return it.importAttachment(requestId, bytes, mimeType, sha256, purpose) }
        val upload = createAttachmentUpload(requestId, mimeType, bytes.size.toLong(), sha256, purpose)
        // The server already holds content with this hash.
        if (upload.state == "READY") return upload
        // Content must be stored before completion, which returns the final attachment info.
        putAttachmentContent(upload.id, bytes)
        return completeAttachmentUpload(upload.id)
    }

    suspend fun attachmentInfo(attachmentId: String): AttachmentInfo {
        require(UUID.fromString(attachmentId).toString() == attachmentId) { "첨부 식별자가 올바르지 않습니다." }
        return AttachmentInfo.parse(userProtected("/api/v1/attachments/$attachmentId", "GET"))
    }

    suspend fun previewCsv(bytes: ByteArray): CsvImportPreview {
        // The 5 MiB cap (5,242,880 bytes) applies to raw bytes; Base64 grows this by 4/3, to about
        // 6,990,508 characters in the request body.
        require(bytes.isNotEmpty() && bytes.size <= 5 * 1024 * 1024)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return CsvImportPreview.parse(
            userProtected(
                "/api/v1/imports/csv/preview",
                "POST",
                CanonicalJson.obj("csv_base64" to encoded),
            ),
        )
    }

    suspend fun confirmCsv(bytes: ByteArray, previewToken: String, requestId: String): CsvImportConfirmResult {
        require(bytes.isNotEmpty() && bytes.size <= 5 * 1024 * 1024)
        require(previewToken.isNotBlank())
        require(UUID.fromString(requestId).toString() == requestId)
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return CsvImportConfirmResult.parse(
            userProtected(
                "/api/v1/imports/csv/confirm",
                "POST",
                CanonicalJson.obj(
                    "request_id" to requestId,
                    "preview_token" to previewToken,
                    "csv_base64" to encoded,
                ),
            ),
        )
    }
}
