/*
 * Imports a user-picked content URI as a local receipt attachment. The stream is copied to a
 * hidden temp file while its SHA-256, byte count and first 16 bytes are gathered, and then the
 * content policy checks the type. The temp file is moved to its final name and the record saved
 * under NonCancellable, so a committed import is not left half done. Any failure deletes the temp
 * file.
 */
package com.valtavia.daybook.data

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun ReceiptAttachmentRepository.importSourceOnIo(captureId: String?, uri: Uri): LocalAttachmentEntity {
    // A caller-supplied id is allowed only in local-only mode and must be a UUID in canonical
    // lowercase form, since the round-trip through UUID rejects uppercase or other spellings.
    require(captureId == null || localOnly && UUID.fromString(captureId).toString() == captureId)
    root.mkdirs()
    require(root.isDirectory) { "첨부 보관 폴더를 만들 수 없습니다." }
    val id = captureId ?: UUID.randomUUID().toString()
    // Reusing a capture id that already has a record returns that record instead of importing
    // again.
    if (captureId != null) dao.localAttachment(id)?.also { verifiedLocalFile(it); return it }
    val temp = File(root, ".$id.import"); val path = File(root, "$id.bin")
    // The display name is trimmed and cut to 240 characters, with a fixed default when it is
    // missing or blank.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }?.trim()?.take(240)?.ifEmpty { "영수증" } ?: "영수증"
    val mime = context.contentResolver.getType(uri)
    val digest = MessageDigest.getInstance("SHA-256")
    var byteCount = 0L
    val header = ByteArray(16)
    var headerSize = 0
    try {
        context.contentResolver.openInputStream(uri).use { input ->
            input ?: throw IllegalArgumentException("선택한 파일을 읽을 수 없습니다.")
            temp.outputStream().buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    byteCount += read
                    // The cap is 20,971,520 bytes. It is checked after each chunk, so an oversized
                    // stream fails mid-copy and the temp file is removed.
                    require(byteCount <= 20L * 1024 * 1024) { "첨부는 20MB 이하여야 합니다." }
                    digest.update(buffer, 0, read)
                    // Keep the leading bytes for content type validation.
                    if (headerSize < header.size) { val copyCount = minOf(read, header.size - headerSize); buffer.copyInto(header, headerSize, 0, copyCount); headerSize += copyCount }
                    output.write(buffer, 0, read)
                }
                output.flush()
            }
        }
        val safeMime = AttachmentContentPolicy.validate(mime, header.copyOf(headerSize), byteCount)
        val entity = LocalAttachmentEntity(
            id = id, localPath = path.absolutePath, displayName = name, mimeType = safeMime, byteSize = byteCount,
            sha256 = digest.digest().joinToString("") { "%02x".format(it) }, state = if (localOnly) LocalAttachmentState.READY else LocalAttachmentState.LOCAL_PENDING,
            serverId = if (localOnly) id else null,
        )
        // Once committed, the move and the database write must not be interrupted by cancellation.
        coroutineContext.ensureActive(); withContext(NonCancellable) {
            try { Files.move(temp.toPath(), path.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
            catch (e: AtomicMoveNotSupportedException) { Files.move(temp.toPath(), path.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // Deleting the moved file when the write fails leaves no file without a record.
            try { dao.putLocalAttachment(entity) } catch (error: Throwable) { path.delete(); throw error }
        }; return entity
    } catch (error: Throwable) { temp.delete(); throw error }
}
