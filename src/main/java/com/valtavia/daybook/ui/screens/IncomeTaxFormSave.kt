/*
 * Saves a calculation snapshot for one tax year. It waits for the pending draft save, stores the
 * current draft and obtains a calculation, then checks the normalized year and fingerprint before
 * saving the snapshot and refreshing the list. Any failure becomes a user message, and
 * busyOperation is always cleared and the draft persisted.
 */
package com.valtavia.daybook.ui.screens

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import org.json.JSONObject

internal suspend fun IncomeTaxFormWorkspaceState.saveCurrentCalculation(
    previousDraft: Job?,
    requestedInput: JSONObject,
    requestedYear: Int,
    requestedParent: String?,
    requestId: String?,
) {
    try {
        // Joining first keeps this draft write from racing an earlier queued one.
        previousDraft?.join()
        draftSaving = true
        draftSaved = false
        draftSaveError = null
        captureCurrentYear()
        api.saveIncomeFormDraft(draftJson())
        draftSaving = false
        draftSaved = true

        // Ledger mode reuses the current result, and a null result fails requireNotNull and ends
        // up as an error message.
        val calculation = if (mode == IncomeTaxFormMode.LEDGER) {
            requireNotNull(result)
        } else {
            JSONObject(api.calculateIncomeForm(requestedInput.toString()).toString())
        }
        val normalizedInput = calculation.optJSONObject("normalized_input")
            ?: throw IllegalArgumentException("정규화된 종합소득세 입력이 없습니다.")
        val normalizedYear = normalizedInput.optInt("tax_year", requestedYear)
        if (normalizedYear != requestedYear) {
            throw IllegalArgumentException("저장할 귀속연도가 현재 연도와 다릅니다.")
        }
        val fingerprint = calculation.optString("calculation_fingerprint")
        if (fingerprint.isBlank()) throw IllegalArgumentException("계산 지문이 없습니다.")
        val saved = api.saveIncomeFormSnapshot(
            normalizedInput.toString(),
            fingerprint,
            requestedParent,
            requestId,
        )
        applyAuthoritative(calculation, false)
        saveRequestId = null
        editingParentSnapshotId = saved.optString("id").takeIf { !it.isBlank() }
        message = "${requestedYear}년 계산 참고본 revision ${saved.optInt("revision", 1)}을 저장했습니다."
        // A list refresh failure only sets listError, so the snapshot save still counts as done.
        runCatching { refreshSnapshotsInternal() }.onFailure {
            if (it is CancellationException) throw it
            listError = "참고본은 저장했지만 목록을 새로 불러오지 못했습니다. ${taxCalculationErrorMessage(it)}"
        }
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        // Errors mentioning fingerprint, or mentioning both 장부 and 변경, are shown as a
        // ledger-changed notice, and all others go through taxCalculationErrorMessage.
        message = if (
            error.message.orEmpty().contains("fingerprint", true) ||
            (error.message.orEmpty().contains("장부", true) && error.message.orEmpty().contains("변경", true))
        ) {
            "계산 중 장부가 변경되었습니다. ${requestedYear}년 장부를 다시 불러와 주세요."
        } else {
            taxCalculationErrorMessage(error)
        }
    } finally {
        busyOperation = null
        persistDraft()
    }
}
