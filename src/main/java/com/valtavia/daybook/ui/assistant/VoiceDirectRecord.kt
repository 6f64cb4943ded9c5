/*
 * Saves a voice-proposed sale or expense and rewrites the assistant's reply to confirm it.
 * completeVoiceRecord fetches the action again by id and checks its payload hash, its scope
 * against the current session snapshot, its status and its expiry. Only then does it pass the
 * fetched copy to commit. commitVoiceRecord reads the amount, payment method and date from the
 * draft payload and posts the sale or expense. voiceRecordSavedReply builds the confirmation text.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.AssistantActionScope
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.data.TaxDetails
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantReply

import java.text.NumberFormat
import java.time.Instant
import java.util.Locale

/**
 * mayDispatch is checked at the start and again just before commit, so a cancellation during the
 * awaits stops the save; the fetched action, not the caller's, is what gets committed.
 */
internal suspend fun completeVoiceRecord(
    proposed: AssistantProposedAction,
    snapshot: () -> AssistantActionCommitSnapshot?,
    mayDispatch: () -> Boolean,
    fetch: suspend (String) -> AssistantProposedAction,
    commit: suspend (AssistantProposedAction) -> Unit,
    refreshCommitted: suspend () -> Unit
) {
    if (!mayDispatch()) throw IllegalStateException("음성 기록을 중단했습니다. 다시 시도하면 같은 기록의 저장 상태를 확인합니다.")
    require(proposed.authorization.isVoiceDirectAction()) { "이 기록은 직접 입력 화면에서 확인해 주세요." }
    // Fetching again picks up the current status and payload; a different id or hash aborts the
    // save.
    val current = fetch(proposed.actionId)
    require(current.actionId == proposed.actionId && current.authorization.canonicalPayloadHash == proposed.authorization.canonicalPayloadHash) { "기록 내용이 달라져 저장을 중단했습니다." }
    val snapshot = requireNotNull(snapshot()) { "현재 로그인과 장부 상태를 확인할 수 없습니다." }
    val auth = current.authorization
    // The fetched authorization's recomputed hash must equal its stored hash, and its scope must
    // not have changed since the proposal.
    require(auth.computedHash() == auth.canonicalPayloadHash && auth.scope == proposed.authorization.scope) { "기록 내용 또는 소유 범위를 확인할 수 없습니다." }
    require(auth.scope == AssistantActionScope(snapshot.runtime.shopId, snapshot.runtime.userId, snapshot.runtime.deviceId, snapshot.runtime.chatId)) { "현재 사용자와 장부의 기록이 아닙니다." }
    // Already saved on an earlier attempt: only refresh the committed state.
    if (current.status == "SYNCED") { refreshCommitted(); return }
    // Equal times count as expired; any status other than PROPOSED or REVIEWING also throws
    // VoiceRecordUnavailable.
    if (current.status !in setOf("PROPOSED", "REVIEWING") || snapshot.trustedNowMillis >= Instant.parse(auth.expiresAt).toEpochMilli()) {
        throw VoiceRecordUnavailable()
    }
    check(snapshot.canWrite && mayDispatch()) { "지금은 장부를 저장할 수 없습니다. 같은 기록으로 다시 시도해 주세요." }
    current.authorization.validate(snapshot.runtime, snapshot.trustedNowMillis, requireExecutable = true)
    commit(current)
}

internal suspend fun LedgerRepository.commitVoiceRecord(action: AssistantProposedAction) {
    val auth = action.authorization
    require(auth.isVoiceDirectAction())
    val draft = auth.draftPayload
    // A missing or non-numeric gross_amount fails here; the same amount is passed twice for a
    // sale.
    val amount = requireNotNull((draft["gross_amount"] as? String)?.toLongOrNull())
    val method = PaymentMethod.valueOf(draft["payment_method"] as String)
    val businessDate = draft["business_date"] as String
    when (action.type) {
        "POST_SALE" -> commitAssistantSale(auth, amount, amount, method, "", EvidenceType.NONE, businessDate, "", TaxDetails(), "VOICE_COMMAND")
        "POST_EXPENSE" -> commitAssistantExpense(auth, amount, method, ExpenseBucket.valueOf(draft["expense_bucket"] as String), EvidenceType.NONE, businessDate, "", TaxDetails(), "VOICE_COMMAND")
        else -> error("지원하지 않는 음성 기록입니다.")
    }
}
fun voiceRecordSavedReply(reply: AssistantReply, action: AssistantProposedAction): AssistantReply {
    val draft = action.authorization.draftPayload
    // For example, "12000" formats as "12,000".
    val amount = NumberFormat.getIntegerInstance(Locale.KOREA).format((draft["gross_amount"] as String).toLong())
    val payment = when (draft["payment_method"]) { "CASH" -> "현금"; "CARD" -> "카드"; "TRANSFER" -> "계좌이체"; else -> error("Unknown payment method") }
    val kind = if (action.type == "POST_SALE") "매출" else "지출"
    // The prefix is added only when the answer contains either phrase.
    val remembered = if (reply.answer.contains("기억") || reply.answer.contains("기본 결제")) "정해 두신 기본 결제수단으로, " else ""
    return reply.copy(
        answer = "$remembered${draft["business_date"]} $payment $kind ${amount}원을 기록했습니다.",
        proposedActions = emptyList(),
        clarification = null
    )
}
