/*
 * Declares the server calls for attachments: create describes a file by request id, type, size and
 * SHA-256, while put and complete act on an upload id.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.AttachmentInfo
import org.json.JSONException

interface AttachmentUploadClient {
    @Throws(JSONException::class)
    suspend fun list(): List<AttachmentInfo> = emptyList()
    suspend fun complete(uploadId: String): AttachmentInfo
    suspend fun download(attachmentId: String): ByteArray = error("서버 첨부 다운로드가 지원되지 않습니다.".toString())
    suspend fun create(requestId: String, mimeType: String, byteSize: Long, sha256: String): AttachmentInfo
    suspend fun put(uploadId: String, bytes: ByteArray): AttachmentInfo
}
