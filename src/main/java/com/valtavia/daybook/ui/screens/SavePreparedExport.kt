/*
 * Copies a prepared ledger export from its stored URI to a destination the user chose, and reports
 * progress and the outcome through two Compose states. The exporting flag is raised before the
 * copy and lowered in finally. The prepared source is discarded whether the copy succeeds or
 * fails.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun savePreparedExport(
    prepared: PendingLedgerExport,
    context: Context,
    destination: Uri,
    exporting: MutableState<Boolean>,
    exportMessage: MutableState<String>,
) {
    exporting.value = true
    val source = Uri.parse(prepared.uri)
    try {
        copyLedgerExport(context, source, destination)
        exportMessage.value = "${prepared.label} 파일을 저장했습니다."
    } catch (error: CancellationException) {
        // Cancellation propagates; only ordinary failures become a message.
        throw error
    } catch (error: Exception) {
        // Uses a generic Korean retry message when the exception carries no message.
        exportMessage.value = error.message ?: "파일을 저장하지 못했습니다. 다시 시도해 주세요."
    } finally {
        discardLedgerExport(context, source)
        exporting.value = false
    }
}
