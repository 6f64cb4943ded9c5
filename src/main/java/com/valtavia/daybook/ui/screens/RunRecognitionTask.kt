package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecognitionJob
import com.valtavia.daybook.security.SecureSessionStore

private suspend fun runRecognitionTask(
    row: LocalAttachmentEntity,
    chosen: ReceiptLedgerTarget,
    job: RecognitionJob?,
    busyIds: MutableState<Set<String>>,
    store: SecureSessionStore,
    recoveryScopeKey: String,
    api: DaybookApi,
    receiptTargets: MutableState<Map<String, ReceiptLedgerTarget>>,
    recognitionJobs: MutableState<Map<String, RecognitionJob>>,
    message: MutableState<String>,
) {
    // Any failure from runRecognition becomes the shown message instead of propagating. A null job
    // means there was no earlier run, so retry is false.
    runCatching {
        // A failed or cancelled previous job is run again as a retry.
        val retry = job?.state in setOf("FAILED", "CANCELLED")
        // Unlike pollRecognitionTask, this function does not mark the row busy itself; busyIds is
        // only passed through.
        runRecognition(
            row = row,
            chosen = chosen,
            retry = retry,
            busyIds = busyIds,
            store = store,
            recoveryScopeKey = recoveryScopeKey,
            api = api,
            receiptTargets = receiptTargets,
            recognitionJobs = recognitionJobs,
            message = message,
        )
    }.onFailure { message.value = it.toolFailure() }
}
