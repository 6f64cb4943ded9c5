package com.valtavia.daybook.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecognitionJob
import com.valtavia.daybook.security.SecureSessionStore

private suspend fun productToolsReceiptPicker(
    uri: Uri,
    target: ReceiptLedgerTarget,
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
    // The picked uri goes through the same import path as camera captures. There is no temporary
    // file to delete, and the caller must supply a target.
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
        uri = uri,
        target = target,
    )
}
