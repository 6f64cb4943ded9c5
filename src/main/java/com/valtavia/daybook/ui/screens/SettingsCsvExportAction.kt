/*
 * Builds a CSV of the ledger for the date range held in two Compose states, offers it through a
 * system share chooser, and writes the outcome into a message state.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.LedgerCsv
import com.valtavia.daybook.data.LedgerRepository
import kotlin.coroutines.cancellation.CancellationException

internal class SettingsCsvExportAction(
    private val repo: LedgerRepository,
    private val context: Context,
    private val fromState: MutableState<String>,
    private val toState: MutableState<String>,
    private val exportMessageState: MutableState<String>,
) {
    suspend fun exportAndShare() {
        // Errors from the snapshot, the file write or the chooser launch all end in onFailure.
        runCatching {
            val snap = repo.exportSnapshot(
                fromState.value,
                toState.value,
            )
            val uri = LedgerCsv.writeShareFile(context, snap)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the shared URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(share, "장부 CSV 공유"))
        }.onSuccess {
            exportMessageState.value = "CSV를 만들었습니다."
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation was rethrown just above so the coroutine still stops; other errors show
            // their message or a fixed fallback.
            exportMessageState.value = throwable.message ?: "CSV를 만들지 못했습니다."
        }
    }
}
