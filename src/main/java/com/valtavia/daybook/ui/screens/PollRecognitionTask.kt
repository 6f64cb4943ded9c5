package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecognitionJob

private suspend fun pollRecognitionTask(
    row: LocalAttachmentEntity,
    job: RecognitionJob?,
    busyIds: MutableState<Set<String>>,
    api: DaybookApi,
    recognitionJobs: MutableState<Map<String, RecognitionJob>>,
    message: MutableState<String>,
) {
    // The row stays marked busy for the whole poll. The finally block removes its id even if
    // polling is cancelled.
    busyIds.value = busyIds.value + row.id
    try {
        runCatching { pollRecognition(api, recognitionJobs, message, row, job, false) }
            .onFailure { message.value = it.toolFailure() }
    } finally {
        busyIds.value = busyIds.value - row.id
    }
}
