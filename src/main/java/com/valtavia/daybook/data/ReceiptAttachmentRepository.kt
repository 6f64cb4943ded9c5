package com.valtavia.daybook.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.valtavia.daybook.network.AttachmentInfo
import com.valtavia.daybook.network.DaybookApi
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Receipt and evidence files of one account, kept as "<id>.bin" in a folder named after the
 * account's scope key, with one local_attachments row each. Files are checked against their row
 * (folder, size, SHA-256) every time they are read.
 */
class ReceiptAttachmentRepository(
    internal val context: Context,
    db: LedgerDatabase,
    private val api: DaybookApi,
    internal val localOnly: Boolean,
    scopeKey: String,
) : AutoCloseable {
    internal val dao: LedgerDao = db.dao()
    internal val root: File

    init {
        // The key becomes a folder name, so only the hex digest form of LocalAccountScope.key passes.
        require(scopeKey.matches(Regex("[0-9a-f]{64}"))) { "첨부 보관 범위가 올바르지 않습니다." }
        root = File(File(context.filesDir, "receipt-attachments"), scopeKey)
    }

    private val previews = File(context.cacheDir, "online-receipt-previews")

    /** Copies a picked or captured file into the account's folder; see importSourceOnIo. */
    suspend fun import(uri: Uri, captureId: String? = null): LocalAttachmentEntity =
        withContext(Dispatchers.IO) { importSourceOnIo(captureId, uri) }

    suspend fun get(id: String): LocalAttachmentEntity? = dao.localAttachment(id)

    suspend fun contentBytes(id: String): ByteArray = withContext(Dispatchers.IO) {
        val row = requireNotNull(dao.localAttachment(id)) { "기기에 보관된 첨부가 없습니다." }
        verifiedLocalFile(row).readBytes()
    }

    /**
     * A viewer gets a copy in the shared preview folder (the FileProvider's
     * "online_receipt_previews" path), never the account's folder itself.
     */
    suspend fun contentUri(attachment: LocalAttachmentEntity): Uri = withContext(Dispatchers.IO) {
        val source = verifiedLocalFile(attachment)
        previews.mkdirs()
        val extension = when (attachment.mimeType) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        val copy = File(previews, "${attachment.id}.$extension")
        source.copyTo(copy, overwrite = true)
        FileProvider.getUriForFile(context, "${context.packageName}.files", copy)
    }

    /**
     * Sends a LOCAL_PENDING file to the server (create, content, complete) and records the
     * server's id once the server reports the same size and hash. In local-only mode the checked
     * local file is already the ledger's copy.
     */
    suspend fun upload(id: String): LocalAttachmentEntity {
        val row = requireNotNull(dao.localAttachment(id)) { "기기에 보관된 첨부가 없습니다." }
        val file = withContext(Dispatchers.IO) { verifiedLocalFile(row) }
        if (localOnly || row.state == LocalAttachmentState.READY) return row
        val client = DaybookAttachmentUploadClient(api)
        dao.updateLocalAttachment(id, LocalAttachmentState.UPLOADING, null, null, System.currentTimeMillis())
        try {
            val created = client.create(row.id, row.mimeType, row.byteSize, row.sha256)
            client.put(created.id, withContext(Dispatchers.IO) { file.readBytes() })
            val completed = client.complete(created.id)
            check(completed.sha256 == row.sha256 && completed.byteSize == row.byteSize && completed.state == "READY") {
                "서버에 올린 첨부의 해시가 일치하지 않습니다."
            }
            dao.updateLocalAttachment(id, LocalAttachmentState.READY, completed.id, null, System.currentTimeMillis())
        } catch (error: Throwable) {
            dao.updateLocalAttachment(id, LocalAttachmentState.FAILED, null, error.javaClass.simpleName, System.currentTimeMillis())
            throw error
        }
        return requireNotNull(dao.localAttachment(id))
    }

    /**
     * Keeps a copy of a file that already has a server id (a migrated attachment, or one the
     * local data API imported) under that id. A repeat with the same content returns the stored row.
     */
    suspend fun importServerCopy(info: AttachmentInfo, bytes: ByteArray): LocalAttachmentEntity = withContext(Dispatchers.IO) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        require(bytes.size.toLong() == info.byteSize && sha256 == info.sha256) { "내려받은 첨부의 크기나 해시가 다릅니다." }
        val mime = AttachmentContentPolicy.validate(info.mimeType, bytes.copyOf(minOf(bytes.size, 16)), info.byteSize)
        dao.localAttachment(info.id)?.let { existing ->
            require(existing.sha256 == sha256 && existing.byteSize == info.byteSize && existing.mimeType == mime && existing.purpose == info.purpose) {
                "같은 첨부의 기존 사본과 내용이 다릅니다."
            }
            verifiedLocalFile(existing)
            return@withContext existing
        }
        root.mkdirs()
        require(root.isDirectory) { "첨부 보관 폴더를 만들 수 없습니다." }
        val temp = File(root, ".${info.id}.import")
        val path = File(root, "${info.id}.bin")
        require(path.canonicalFile.parentFile == root.canonicalFile && temp.canonicalFile.parentFile == root.canonicalFile) {
            "첨부 식별자가 올바르지 않습니다."
        }
        try {
            temp.writeBytes(bytes)
            try {
                Files.move(temp.toPath(), path.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp.toPath(), path.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            temp.delete()
        }
        val entity = LocalAttachmentEntity(
            id = info.id, localPath = path.absolutePath,
            displayName = if (info.purpose == "BUSINESS_PROFILE_SOURCE") "사업자등록증" else "영수증",
            mimeType = mime, byteSize = info.byteSize, sha256 = sha256,
            state = LocalAttachmentState.READY, serverId = info.id, purpose = info.purpose,
        )
        try { dao.putLocalAttachment(entity) } catch (error: Throwable) { path.delete(); throw error }
        entity
    }

    /** The row's file, only inside this account's folder and only with its recorded size and hash. */
    internal fun verifiedLocalFile(row: LocalAttachmentEntity): File {
        val file = File(row.localPath).canonicalFile
        require(file.parentFile == root.canonicalFile) { "첨부 원본이 이 계정의 보관 폴더에 없습니다." }
        require(file.isFile && file.length() == row.byteSize) { "첨부 원본이 없거나 크기가 다릅니다." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        require(digest.digest().joinToString("") { "%02x".format(it) } == row.sha256) { "첨부 원본이 변경되었습니다." }
        return file
    }

    /** Removes the viewer copies, so no receipt stays readable in the shared folder after sign-out. */
    override fun close() {
        previews.listFiles().orEmpty().forEach(File::delete)
    }
}
