/*
 * Persists a queued draft copy only after the previously queued save job finishes, so saves reach
 * the API in queue order. Its outcome updates the saving, saved and error flags only when its
 * sequence still equals draftSequence, and cancellation is rethrown untouched.
 */
package com.valtavia.daybook.ui.screens

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject

internal suspend fun IncomeTaxFormWorkspaceState.saveQueuedDraft(previous: Job?, copy: JSONObject, sequence: Long) {
    runCatching {
        previous?.join()
        api.saveIncomeFormDraft(copy)
    }
        .onSuccess {
            // Only the most recently queued draft may update the save status.
            if (sequence == draftSequence) {
                draftSaving = false
                draftSaved = true
                draftSaveError = null
            }
        }
        .onFailure {
            if (it is CancellationException) throw it
            if (sequence == draftSequence) {
                draftSaving = false
                draftSaved = false
                draftSaveError = "${taxYear}년 초안을 저장하지 못했습니다. 입력은 화면에 남아 있으며 다음 변경 때 다시 시도합니다."
            }
        }
}
