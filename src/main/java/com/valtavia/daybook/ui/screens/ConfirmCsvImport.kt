package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.CsvImportPreview
import com.valtavia.daybook.network.DaybookApi

internal suspend fun confirmCsvImport(
    csvBytes: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    api: DaybookApi,
    preview: CsvImportPreview,
    csvRequestId: MutableState<String>,
    syncNow: () -> Unit,
    message: MutableState<String>,
    csvPreview: MutableState<CsvImportPreview?>,
    csvConfirmed: MutableState<Boolean>,
) {
    // Without pending bytes nothing is sent and busy is never set.
    val bytes = csvBytes.value ?: return
    busy.value = true
    runCatching {
        api.confirmCsv(bytes, preview.token, csvRequestId.value)
    }.onSuccess { confirm ->
        val statusText = if (confirm.status == "DUPLICATE") "중복 없이 다시 확인" else "확정"
        message.value = "CSV ${confirm.rowCount}행을 $statusText했습니다."
        // Clearing preview and bytes makes a repeated confirm return at the null check above.
        csvPreview.value = null
        csvBytes.value = null
        csvConfirmed.value = false
        syncNow()
    }.onFailure { error ->
        message.value = toolFailure(error)
    }
    // Reached after success or failure, since runCatching captures the thrown error.
    busy.value = false
}
