package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalBackupPreview

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreLocalBackup(
    onRestored: () -> Unit,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    restorePassword: MutableState<String>,
    context: Context,
    uri: Uri,
    db: LedgerDatabase,
    attachmentsRoot: File,
    userId: String?,
    shopId: String?,
    preview: MutableState<LocalBackupPreview?>,
    restoreConfirmed: MutableState<Boolean>,
    confirmationText: MutableState<String>,
) {
    busy.value = true
    message.value = null
    // Copied to a char array so the finally block can zero it; the state string itself is cleared
    // only on success.
    val passwordChars = restorePassword.value.toCharArray()
    try {
        val restoredPreview = withContext(Dispatchers.IO) {
            summarizeLocalBackup(
                context = context,
                uri = uri,
                db = db,
                attachmentsRoot = attachmentsRoot,
                expectedUserId = userId,
                expectedShopId = shopId,
                password = passwordChars,
            )
        }
        restorePassword.value = ""
        preview.value = null
        restoreConfirmed.value = false
        confirmationText.value = ""
        // Row total sums every table count, e.g. counts 3 and 5 give 8.
        message.value = "\uBCF5\uC6D0 \uAC80\uC99D\uC744 \uB9C8\uCCE4\uC2B5\uB2C8\uB2E4. \uC7A5\uBD80 ${restoredPreview.tableCounts.values.sum()}\uD589" +
            "\uACFC \uCCA8\uBD80 ${restoredPreview.attachmentCount}\uAC1C\uB97C \uBCF5\uC6D0\uD588\uC2B5\uB2C8\uB2E4."
        // A failing callback must not turn a finished restore into an error; it only extends the
        // message.
        runCatching {
            onRestored()
        }.onFailure {
            message.value += " \uD654\uBA74\uC744 \uB2E4\uC2DC \uC5F4\uC5B4 \uBCF5\uC6D0 \uB0B4\uC6A9\uC744 \uD655\uC778\uD574 \uC8FC\uC138\uC694."
        }
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as a failure message.
        throw cause
    } catch (cause: Throwable) {
        message.value = failureMessage(cause)
    } finally {
        // Wipe the password copy from memory.
        passwordChars.fill('\u0000')
        busy.value = false
    }
}
