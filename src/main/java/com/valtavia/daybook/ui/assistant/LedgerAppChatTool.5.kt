package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * mayWrite is a function rather than a flag, so it is evaluated at each commit, not at
 * construction.
 */
class LedgerAppChatTool(
    private val repository: LedgerRepository,
    private val mayWrite: () -> Boolean
) : AppChatTool {
    // Checks write permission and the expected state, then posts the confirmed operation to the ledger repository.
    private suspend fun commit(state: JSONObject): AppChatToolResult {
        // Checked before validation and on every call, so permission granted later applies without
        // rebuilding the tool; the state is returned for another try.
        if (!mayWrite()) return AppChatToolResult("기기 승인과 유효한 사용권을 확인한 뒤 저장할 수 있습니다.", state, REVIEW_OPTIONS)
        val error = validateExpected(state)
        // Only the message is passed, so a failed expectation returns neither the state nor the
        // review options.
        if (error != null) return AppChatToolResult(error)
        return try {
            when (state.getString("operation")) {
                "OPENING" -> repository.postOpening(
                    state.getString("customer"), state.getLong("amount"), state.getString("date"),
                    state.getString("origin"), state.getString("memo")
                )
                "SALE" -> repository.postSale(
                    state.getLong("amount"), state.getLong("received"),
                    state.optNullable("method")?.let(PaymentMethod::valueOf),
                    state.optString("customer"), EvidenceType.NONE, state.getString("date"),
                    state.getString("memo"), taxDetails(state)
                )
                "COLLECTION" -> repository.collect(
                    candidateBalance(state.getJSONObject("candidate")), state.getLong("amount"),
                    PaymentMethod.valueOf(state.getString("method")), state.getString("date")
                )
                "EXPENSE" -> repository.postExpense(
                    state.getLong("amount"), PaymentMethod.valueOf(state.getString("method")),
                    ExpenseBucket.valueOf(state.getString("bucket")), EvidenceType.NONE, state.getString("date"),
                    state.getString("memo"), taxDetails(state)
                )
                "CUSTOMER_CREATE" -> repository.upsertCustomer(
                    null, state.getString("name"), state.optNullable("phone"), state.optNullable("note")
                )
                "CUSTOMER_UPDATE" -> candidateCustomer(state.getJSONObject("candidate")).let { customer ->
                    repository.upsertCustomer(
                        customer, state.optString("newName", customer.name),
                        state.optNullableOr("newPhone", customer.phone), state.optNullableOr("newNote", customer.note),
                        customer.archived
                    )
                }
                "REVERSE_OPENING" -> repository.reverseOpening(
                    candidateOpening(state.getJSONObject("candidate")), state.getLong("amount"),
                    state.getString("date"), state.getString("reason")
                )
                "REVERSE_COLLECTION" -> repository.reverseCollection(
                    candidateCollection(state.getJSONObject("candidate")),
                    state.getString("date"), state.getString("reason")
                )
                "REVERSE_SALE" -> repository.reverseSale(
                    candidateDocument(state.getJSONObject("candidate")),
                    state.getLong("amount"), state.getString("date"), state.getString("reason")
                )
                "REVERSE_EXPENSE" -> repository.reverseExpense(
                    candidateDocument(state.getJSONObject("candidate")),
                    state.getLong("amount"), state.getString("date"), state.getString("reason")
                )
                else -> Unit
            }
            // Success passes null state and options, so the confirmed operation is not kept for
            // resubmission.
            AppChatToolResult(
                "확인한 내용으로 기기 장부에 저장했습니다.", null, null,
                JSONArray().put(AppChatLanguage.fact("ledger_saved", "저장", "완료"))
            )
        } catch (error: CancellationException) {
            // Must stay ahead of the Throwable catch so coroutine cancellation propagates instead
            // of being reported as a failed save.
            throw error
        } catch (error: Throwable) {
            // Failure keeps the state and review options so the same operation can be checked and
            // retried; the message is cut to 240 characters, with a fixed fallback when it is
            // null.
            AppChatToolResult(
                error.message?.take(240) ?: "저장하지 못했습니다. 최신 장부를 확인한 뒤 다시 시도해 주세요.",
                state, REVIEW_OPTIONS
            )
        }
    }

    companion object {
        private val REVIEW_OPTIONS = listOf("다시 확인", "취소")
    }
}
