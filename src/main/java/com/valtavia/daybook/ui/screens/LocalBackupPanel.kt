package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalLedgerBackup
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun exportEncryptedBackup(
    setBusy: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    exportPassword: String,
    onPasswordChange: (String) -> Unit,
    context: Context,
    uri: Uri,
    db: LedgerDatabase,
    attachmentsRoot: File,
    userId: String,
    shopId: String
) {
    setBusy(true)
    setMessage(null)
    val password = exportPassword.toCharArray()
    var tempBackup: File? = null
    try {
        val summary = withContext(Dispatchers.IO) {
            // Staged in the cache so the destination is written only after the read-back check
            // passes.
            val backup = File.createTempFile("daybook-backup-", ".daybook", context.cacheDir)
            tempBackup = backup
            // Each step gets its own copy to wipe; the original array is wiped in the outer
            // finally.
            val exportSecret = password.copyOf()
            val exported = try {
                backup.outputStream().use { output ->
                    LocalLedgerBackup.export(db, attachmentsRoot, userId, shopId, exportSecret, output)
                        .also { output.fd.sync() }
                }
            } finally {
                exportSecret.fill('\u0000')
            }
            // Verify the staged backup reads back to the same summary before writing it to the destination.
            val previewSecret = password.copyOf()
            try {
                val preview = backup.inputStream().buffered().use { input ->
                    LocalLedgerBackup.preview(input, previewSecret, userId, shopId)
                }
                require(preview.summary == exported) {
                    "저장 전 백업 검증 결과가 일치하지 않습니다."
                }
            } finally {
                previewSecret.fill('\u0000')
            }
            // "rwt" truncates the destination, so a shorter backup leaves no old trailing bytes; a
            // null descriptor fails the export.
            context.contentResolver.openFileDescriptor(uri, "rwt")?.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { output ->
                    backup.inputStream().buffered().use { input -> input.copyTo(output) }
                    output.flush()
                    output.fd.sync()
                }
            } ?: error("백업 파일을 만들 수 없습니다.")
            exported
        }
        // The password field is cleared only after a successful save.
        onPasswordChange("")
        setMessage(
            "암호화 백업을 저장했습니다. 장부 ${summary.tableCounts.values.sum()}행, 첨부 ${summary.attachmentCount}개를 확인했습니다."
        )
    } catch (failure: CancellationException) {
        // NonCancellable lets cleanup run after cancellation; rethrowing keeps the coroutine
        // cancelled instead of showing an error.
        withContext(NonCancellable + Dispatchers.IO) { cleanupCancelledBackup(context, uri) }
        throw failure
    } catch (cause: Throwable) {
        withContext(Dispatchers.IO) { cleanupFailedBackup(context, uri) }
        setMessage(failure(cause))
    } finally {
        tempBackup?.delete()
        java.util.Arrays.fill(password, 0.toChar())
        setBusy(false)
    }
}
