package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.CsvImportPreview
import com.valtavia.daybook.network.DaybookApi

import java.util.UUID

private suspend fun productToolsCsvImport(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    context: Context,
    uri: Uri,
    csvBytes: MutableState<ByteArray?>,
    csvPreview: MutableState<CsvImportPreview?>,
    csvConfirmed: MutableState<Boolean>,
    csvRequestId: MutableState<String>,
    api: DaybookApi,
) {
    busy.value = true
    message.value = null
    runCatching { readCsv(context, uri) }
        .onSuccess {
            // A new file resets the old preview and confirmation and gets a fresh request id, so
            // confirming never applies to an earlier file.
            csvBytes.value = it
            csvPreview.value = null
            csvConfirmed.value = false
            csvRequestId.value = UUID.randomUUID().toString()
            runCatching { api.previewCsv(it) }
                .onSuccess {
                    csvPreview.value = it
                    message.value = "미리보기만 만들었습니다. 아직 장부는 바뀌지 않았습니다."
                }
                .onFailure { message.value = it.toolFailure() }
        }
        .onFailure { message.value = it.toolFailure() }
    // Runs after either outcome, because both failures are caught above.
    busy.value = false
}
