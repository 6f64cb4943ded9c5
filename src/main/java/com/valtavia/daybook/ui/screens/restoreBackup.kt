package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LocalBackupPreview
import com.valtavia.daybook.data.LocalLedgerBackup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreBackup(busy: MutableState<Boolean>, message: MutableState<String?>, restorePassword: MutableState<String>, preview: MutableState<LocalBackupPreview?>, context: Context, uri: Uri, userId: String, shopId: String) {
    busy.value = true
    message.value = null
    // The password copy is wiped in finally so it does not stay in memory
    val cs = restorePassword.value.toCharArray()
    // Cancellation is rethrown; any other failure clears the preview and reports failure(e). busy
    // is reset on every path.
    try {
        // A null stream from openInputStream becomes an error and takes the same failure path. The
        // stream is closed after preview.
        preview.value = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { LocalLedgerBackup.preview(it, cs, userId, shopId) } ?: error("백업 파일을 열 수 없습니다.") }
        message.value = "암호와 백업 무결성을 확인했습니다. 아래 내용을 검토하세요."
    } catch (e: CancellationException) { throw e } catch (e: Throwable) { preview.value = null; message.value = failure(e) } finally { cs.fill('\u0000'); busy.value = false }
}
