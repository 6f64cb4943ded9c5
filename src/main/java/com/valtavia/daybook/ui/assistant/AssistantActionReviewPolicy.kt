package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.AssistantActionAuthorization
import com.valtavia.daybook.data.AssistantActionRuntimeContext

object AssistantActionReviewPolicy {
    fun executable(
        action: AssistantActionAuthorization,
        current: AssistantActionRuntimeContext,
        now: Long,
    ): Boolean = runCatching {
        // A rejection from validate arrives as an exception, and any exception here becomes false.
        action.validate(current, now, true)
    }.isSuccess

    /**
     * Tax and evidence must both be chosen explicitly. Voice input never allows saving, whatever
     * the other flags say.
     */
    fun canSave(
        taxExplicit: Boolean,
        evidenceExplicit: Boolean,
        voice: Boolean,
    ): Boolean = taxExplicit && evidenceExplicit && !voice

    /**
     * Always returns the fallback, so the error's own text is never shown to the user.
     */
    fun safeErrorMessage(error: Throwable, fallback: String): String = fallback

    fun commitSuccessMessage(alreadyCommitted: Boolean): String = if (alreadyCommitted) {
        "이미 기기 장부에 저장된 항목입니다."
    } else {
        "기기 장부에 저장했습니다."
    }

    /**
     * Decide how to surface the server-side state of an assistant action,
     * given whether a matching commit exists in the local ledger.
     *
     * Returns null when the status is PROPOSED or REVIEWING; no terminal
     * message is shown for those.
     */
    fun serverStatusMessage(
        status: String,
        localReceiptMatches: Boolean,
    ): String? = when (status) {
        // Already-accepted statuses show the device message only when the
        // proposal is committed locally; otherwise point the user to the ledger.
        "SYNCED", "CONFIRMED" -> if (localReceiptMatches) {
            "이 기기에 이미 저장된 기록입니다."
        } else {
            "이 초안은 이미 처리되었습니다. 장부 내역에서 결과를 확인해 주세요."
        }
        // Rejected statuses ignore the local receipt.
        "EXPIRED" -> "만료된 초안입니다. 다시 요청해 주세요."
        "CANCELLED" -> "취소된 초안입니다. 다시 요청해 주세요."
        // Transient state; no terminal review message.
        "REVIEWING" -> null
        // Still pending review; no terminal message.
        "PROPOSED" -> null
        else -> "처리할 수 없는 초안 상태입니다. 다시 요청해 주세요."
    }
}
