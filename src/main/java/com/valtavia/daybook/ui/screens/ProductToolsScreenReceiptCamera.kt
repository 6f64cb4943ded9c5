package com.valtavia.daybook.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.ReceiptCameraCapture
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecognitionJob
import com.valtavia.daybook.security.SecureSessionStore

import java.io.File

private suspend fun productToolsReceiptCamera(
    file: File,
    selectedReceiptTarget: MutableState<ReceiptLedgerTarget?>,
    context: Context,
    attachments: ReceiptAttachmentRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    recognitionBusyIds: MutableState<Set<String>>,
    secureStore: SecureSessionStore,
    recoveryScopeKey: String,
    api: DaybookApi,
    receiptTargets: MutableState<Map<String, ReceiptLedgerTarget?>>,
    recognitionJobs: MutableState<Map<String, RecognitionJob?>>,
) {
    // The finally clause deletes the captured file in every case: success, failure, or no target
    // selected.
    try {
        // With no target, nothing is imported, but the capture is still deleted.
        val target = selectedReceiptTarget.value ?: return
        importAndRecognize(
            attachments = attachments,
            busy = busy,
            message = message,
            recognitionBusyIds = recognitionBusyIds,
            secureStore = secureStore,
            recoveryScopeKey = recoveryScopeKey,
            api = api,
            receiptTargets = receiptTargets,
            recognitionJobs = recognitionJobs,
            uri = ReceiptCameraCapture.uri(context, file),
            target = target,
        )
    } finally {
        file.delete()
    }
}
