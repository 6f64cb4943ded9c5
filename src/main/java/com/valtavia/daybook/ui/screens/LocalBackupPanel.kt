/*
 * Builds a card that makes and restores password-encrypted ledger backups on the device, and hands
 * all file work to LocalBackupManager. To export, the user enters a password, picks a destination
 * in the system create-document picker, and exportEncryptedBackup runs. To restore, the user must
 * pick a file, preview it with the password, tick the checkbox and type the confirmation word, in
 * that order. Only then does restoreEncryptedBackup run. A shared isBusy flag disables every
 * control while a launched coroutine runs, and statusMessage shows the progress text or the
 * outcome.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalBackupPreview
import com.valtavia.daybook.data.LocalBackupSummary
import com.valtavia.daybook.data.LocalLedgerBackup
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All state lives in remember, so it survives recomposition but is lost when the panel leaves the
 * composition. onRestored is invoked only after a restore succeeds.
 */
@Composable
fun LocalBackupPanel(
    db: LedgerDatabase,
    attachmentsRoot: File,
    userId: String,
    shopId: String,
    modifier: Modifier = Modifier,
    onRestored: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The export and restore passwords are kept apart. Each call passes a fresh toCharArray copy,
    // which the manager wipes. The String state is cleared separately after export or restore.
    val backupPassword = remember { mutableStateOf("") }
    val restorePassword = remember { mutableStateOf("") }
    // Set to true before each launched job and back to false at its end. Every input and button
    // checks it, so two jobs cannot be started from the panel at once.
    val isBusy = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val selectedRestoreUri = remember { mutableStateOf<Uri?>(null) }
    // A non-null preview reveals the confirmation section. Editing the password or choosing
    // another file resets it to null, so restore cannot go ahead on a stale check.
    val preview = remember { mutableStateOf<LocalBackupPreview?>(null) }
    val overwriteConfirmed = remember { mutableStateOf(false) }
    val confirmInput = remember { mutableStateOf("") }
    // If the user cancels the picker, uri is null and nothing happens.
    val createLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                isBusy.value = true
                statusMessage.value = "백업 파일을 만들며 저장 공간을 검사하고 있습니다."
                val result =
                    runCatching {
                        LocalBackupManager.exportEncryptedBackup(context, uri, backupPassword.value.toCharArray(), db, attachmentsRoot, userId, shopId)
                    }
                // The password is cleared on success and on failure alike. A retry needs it typed
                // again, because the button requires at least 10 characters.
                backupPassword.value = ""
                // The row count is the sum across all tables, for example tableCounts {a=3, b=4}
                // shows 7.
                statusMessage.value = result.fold({ summary -> "백업 완료: 장부 행 ${summary.tableCounts.values.sum()}개, 첨부 ${summary.attachmentCount}개" }, { "백업을 만들 수 없습니다: ${it.message}" })
                isBusy.value = false
            }
        }
    val openLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            selectedRestoreUri.value = uri
            preview.value = null
            overwriteConfirmed.value = false
            confirmInput.value = ""
            statusMessage.value = if (uri == null) "백업 파일 선택을 취소했습니다." else "암호를 입력하고 복원 내용을 먼저 확인하세요."
        }
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("기기 장부 백업", fontWeight = FontWeight.Bold)
            Text("새 장부는 서버에 저장하지 않습니다. 이전 서버 사본은 이관 후 별도 정리가 필요합니다. 잊지 않을 암호로 .daybook 파일을 만들고 안전한 장소에 보관하세요. 저장 마지막 복사 중 앱이나 기기가 종료되면 불완전한 파일이 남을 수 있으니 성공 안내를 확인하세요.")
            // take(200) caps the password at 200 characters.
            OutlinedTextField(value = backupPassword.value, onValueChange = { backupPassword.value = it.take(200) }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value, label = { Text("백업 암호") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // Enabled only with a password of at least 10 characters. The suggested file name
            // embeds today's date in LocalDate's ISO yyyy-MM-dd form.
            Button(onClick = { createLauncher.launch("오늘장사-${LocalDate.now()}.daybook") }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value && backupPassword.value.length >= 10) { Text("새 .daybook 백업 파일 만들기") }
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text("백업에서 복원", fontWeight = FontWeight.SemiBold)
            Text("현재 계정·매장이 같고 장부·대화·세금·가져오기 기록이 없을 때만 복원합니다. 초기 이관 표시는 교체하지만 기존 이용 기록은 덮어쓰거나 삭제하지 않습니다.")
            OutlinedButton(onClick = { openLauncher.launch(arrayOf("application/octet-stream", "application/zip", "*/*")) }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value) { Text(if (selectedRestoreUri.value == null) ".daybook 파일 선택" else "다른 백업 파일 선택") }
            // Changing the restore password clears the preview and the checkbox, which forces a
            // new compatibility check with the new password. The typed confirmation word is kept.
            OutlinedTextField(value = restorePassword.value, onValueChange = { restorePassword.value = it.take(200); preview.value = null; overwriteConfirmed.value = false }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value, label = { Text("백업 암호") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // If the preview fails, the message comes from failureMessage and preview stays null.
            // If it succeeds, the preview section appears and the status line is left as it is.
            OutlinedButton(onClick = { selectedRestoreUri.value?.let { uri -> scope.launch { isBusy.value = true; preview.value = null; statusMessage.value = "백업 파일과 암호를 확인하고 있습니다. 잠시만 기다려 주세요."; preview.value = runCatching { LocalBackupManager.readBackupPreview(context, uri, restorePassword.value.toCharArray(), userId, shopId) }.getOrElse { error -> statusMessage.value = failureMessage(error); null }; isBusy.value = false } } }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value && selectedRestoreUri.value != null && restorePassword.value.length >= 10) { Text("백업 내용과 호환성 확인") }
            preview.value?.let { value ->
                Text("백업 시각: ${value.summary.createdAt}")
                Text("장부 행: ${value.summary.tableCounts.values.sum()}개 · 첨부: ${value.summary.attachmentCount}개 (${value.summary.attachmentBytes} bytes)")
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked = overwriteConfirmed.value, onCheckedChange = { overwriteConfirmed.value = it }, enabled = !isBusy.value); Text("현재 장부가 비어 있고 이 백업을 복원할 계정·매장이 맞습니다.") }
                // take(10) limits the input. The restore button enables only when the text equals
                // the exact confirmation word and the checkbox is ticked.
                OutlinedTextField(value = confirmInput.value, onValueChange = { confirmInput.value = it.take(10) }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value, label = { Text("복원이라고 입력") }, singleLine = true)
                // After the call, the password, checkbox and confirmation text are cleared
                // whatever the outcome. On success, preview is cleared and onRestored runs before
                // the message is set. On failure, preview stays, but the button stays disabled
                // until the checkbox and word are entered again.
                Button(onClick = { selectedRestoreUri.value?.let { uri -> scope.launch { isBusy.value = true; statusMessage.value = "백업을 복원하고 있습니다. 기기를 켜 두고 기다려 주세요."; val result = runCatching { LocalBackupManager.restoreEncryptedBackup(context, uri, restorePassword.value.toCharArray(), db, attachmentsRoot, userId, shopId) }; restorePassword.value = ""; overwriteConfirmed.value = false; confirmInput.value = ""; statusMessage.value = result.fold({ summary -> preview.value = null; onRestored(); "복원 완료: 장부 행 ${summary.tableCounts.values.sum()}개, 첨부 ${summary.attachmentCount}개" }, { "복원할 수 없습니다: ${failureMessage(it)}" }); isBusy.value = false } } }, modifier = Modifier.fillMaxWidth(), enabled = !isBusy.value && overwriteConfirmed.value && confirmInput.value == "복원") { Text("현재 기기에 복원") }
            }
            statusMessage.value?.let { Text(it) }
        }
    }
}

/**
 * Falls back to the generic text when the message is null, empty or only whitespace.
 */
private fun failureMessage(error: Throwable): String = error.message?.takeIf(String::isNotBlank) ?: "백업 파일을 처리하지 못했습니다. 암호와 파일을 확인해 주세요."

/**
 * The device's encrypted ledger backups over data's LocalLedgerBackup: export to a chosen file,
 * preview (password and compatibility), and restore into an empty ledger. Each call wipes the
 * password array it is given.
 */
internal object LocalBackupManager {
    /**
     * Works in three stages: write to a temporary file in cacheDir, read it back to verify, then
     * copy it to the destination. The destination is opened only after verification passes, but
     * any failure still deletes the document behind the uri.
     */
    suspend fun exportEncryptedBackup(
        context: Context,
        uri: Uri,
        password: CharArray,
        db: LedgerDatabase,
        attachmentsRoot: File,
        userId: String,
        shopId: String,
    ): LocalBackupSummary {
        // Declared outside withContext so the outer finally can delete the staged file however far
        // the work got.
        var tempBackup: File? = null
        try {
            return withContext(Dispatchers.IO) {
                val backup = File.createTempFile("daybook-backup-", ".daybook", context.cacheDir)
                tempBackup = backup
                // Export and preview each get their own copy, so each can be wiped right after use
                // while the caller's array survives until the outer finally.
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
                    // Compares the read-back summary with the one export returned. A mismatch
                    // throws IllegalArgumentException, which the generic catch below handles.
                    require(preview.summary == exported) {
                        "저장 전 백업 검증 결과가 일치하지 않습니다."
                    }
                } finally {
                    previewSecret.fill('\u0000')
                }
                // Mode "rwt" truncates existing content, so an overwritten file keeps no leftover
                // bytes. A null descriptor becomes IllegalStateException through error.
                context.contentResolver.openFileDescriptor(uri, "rwt")?.use { descriptor ->
                    FileOutputStream(descriptor.fileDescriptor).use { output ->
                        backup.inputStream().buffered().use { input -> input.copyTo(output) }
                        output.flush()
                        // flush and then sync make sure the copied bytes reach storage before
                        // success is reported.
                        output.fd.sync()
                    }
                } ?: error("백업 파일을 만들 수 없습니다.")
                exported
            }
        } catch (failure: CancellationException) {
            withContext(NonCancellable + Dispatchers.IO) { cleanupCancelledBackup(context, uri) }
            throw failure
        } catch (cause: Throwable) {
            withContext(Dispatchers.IO) { cleanupFailedBackup(context, uri) }
            throw cause
        } finally {
            // Runs in every outcome: the temp file is removed and the caller's password is zeroed
            // last, after its copies are gone.
            tempBackup?.delete()
            java.util.Arrays.fill(password, 0.toChar())
        }
    }

    /**
     * Wraps LocalLedgerBackup.preview on the IO dispatcher. Nothing is written.
     */
    suspend fun readBackupPreview(context: Context, uri: Uri, password: CharArray, userId: String, shopId: String): LocalBackupPreview {
        val cs = password
        // The password copy is wiped in finally so it does not stay in memory
        try {
            // A null stream from openInputStream becomes an error. The stream is closed after preview.
            return withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { LocalLedgerBackup.preview(it, cs, userId, shopId) } ?: error("백업 파일을 열 수 없습니다.") }
        } finally { cs.fill('\u0000') }
    }

    /**
     * Unlike export, this streams straight from the uri into the restore and stages nothing.
     */
    suspend fun restoreEncryptedBackup(
        context: Context,
        uri: Uri,
        password: CharArray,
        db: LedgerDatabase,
        attachmentsRoot: File,
        userId: String,
        shopId: String,
    ): LocalBackupSummary {
        try {
            return withContext(Dispatchers.IO) {
                summarizeLocalBackup(
                    context = context,
                    uri = uri,
                    db = db,
                    attachmentsRoot = attachmentsRoot,
                    expectedUserId = userId,
                    expectedShopId = shopId,
                    password = password,
                )
            }
        } finally {
            // Wipe the password copy from memory.
            password.fill('\u0000')
        }
    }

    /**
     * Passes the ids to LocalLedgerBackup.restoreEmpty as the expected account and shop. A null
     * stream becomes IllegalStateException, and the stream is closed when restore returns or
     * throws.
     */
    private suspend fun summarizeLocalBackup(context: Context, uri: Uri, db: LedgerDatabase, attachmentsRoot: File, expectedUserId: String, expectedShopId: String, password: CharArray): LocalBackupSummary = context.contentResolver.openInputStream(uri)?.use { LocalLedgerBackup.restoreEmpty(db, attachmentsRoot, it, password, expectedUserId, expectedShopId) } ?: error("백업 파일을 열 수 없습니다.")

    /**
     * A cancelled or failed export removes the partly written destination file. Yields the deleted-row
     * count; exceptions from the provider become a failed Result.
     */
    private fun cleanupCancelledBackup(context: Context, uri: Uri): Result<Int> =
        runCatching { context.contentResolver.delete(uri, null, null) }

    /**
     * Performs the same delete as the cancellation path. It serves every non-cancellation failure
     * of export.
     */
    private fun cleanupFailedBackup(context: Context, uri: Uri): Result<Int> =
        runCatching { context.contentResolver.delete(uri, null, null) }
}
