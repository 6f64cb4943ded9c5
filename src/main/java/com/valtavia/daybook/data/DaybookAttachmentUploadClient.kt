/*
 * Forwards each attachment upload, download and listing call unchanged to DaybookApi and returns
 * its result; no state is kept here, so the order of create, put and complete rests with the
 * caller.
 */
package com.valtavia.daybook.data

import com.valtavia.daybook.network.AttachmentInfo
import com.valtavia.daybook.network.DaybookApi

/** Adapts [DaybookApi] to [AttachmentUploadClient]. */
internal class DaybookAttachmentUploadClient(private val api: DaybookApi) : AttachmentUploadClient {
    override suspend fun create(
        requestId: String,
        mimeType: String,
        byteSize: Long,
        sha256: String,
    ): AttachmentInfo = api.createAttachmentUpload(requestId, mimeType, byteSize, sha256)

    /**
     * The whole payload goes in one call, so bytes must be held fully in memory.
     */
    override suspend fun put(uploadId: String, bytes: ByteArray): AttachmentInfo =
        api.putAttachmentContent(uploadId, bytes)

    override suspend fun complete(uploadId: String): AttachmentInfo = api.completeAttachmentUpload(uploadId)

    override suspend fun download(attachmentId: String): ByteArray = api.downloadAttachmentContent(attachmentId)

    override suspend fun list(): List<AttachmentInfo> = api.listAttachments()
}
