package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.LedgerRepository
import kotlinx.coroutines.flow.first
import org.json.JSONObject

class LedgerAppChatTool(
    private val repository: LedgerRepository,
) : AppChatTool {

    /**
     * Returns null only when an "updateValue" answer holds neither a phone nor a note. Any other
     * unparsable answer leaves the field unset, and only "missing" is dropped before advance.
     */
    private suspend fun answerMissing(text: String, oldState: JSONObject): AppChatToolResult? {
        // Edits go to a copy, so the failure paths can still hand back the untouched oldState.
        val state = JSONObject(oldState.toString())
        val field = oldState.getString("missing")
        when (field) {
            "customer" -> {
                if (validShortText(text, 120)) {
                    val operation = state.getString("operation")
                    if (operation == OPERATION_COLLECTION) {
                        // A collection targets a customer that still has an open balance.
                        val rows = repository.getBalances().first()
                            .filter { it.customerName.contains(text, ignoreCase = true) }
                            .take(5)
                        // Only an exact single match becomes the candidate. take(5) caps the
                        // numbered choices at five.
                        if (rows.size != 1) {
                            if (rows.isEmpty()) {
                                return AppChatToolResult(
                                    "‘$text’ 고객의 남은 외상을 찾지 못했습니다.",
                                    oldState,
                                )
                            }
                            // Several matches: let the user pick one by number.
                            return selection(state, rows.map { balanceJson(it) },
                                rows.map { "${it.customerName} · ${won(it.balance)} 남음" })
                        }
                        state.put("candidate", balanceJson(rows.single()))
                    } else {
                        state.put("customer", text)
                    }
                }
            }
            "name" -> text.takeIf { validShortText(it, 120) }?.let { state.put("name", it) }
            "amount" -> amounts(text).firstOrNull()?.let { state.put("amount", it) }
            "taxSplit" -> {
                val values = amounts(text)
                if (values.size >= 2) {
                    state.put("supply", values[0]).put("vat", values[1])
                }
            }
            "received" -> when {
                // "전액" copies the stored amount. getLong throws if no amount has been set yet.
                text.contains("전액") -> state.put("received", state.getLong("amount"))
                // Credit or zero means nothing was received yet.
                text.contains("외상") || text == "0" || text == "0원" -> {
                    state.put("received", 0L).put("method", JSONObject.NULL)
                }
                else -> amounts(text).firstOrNull()?.let { state.put("received", it) }
            }
            "method" -> paymentMethod(text)?.let { state.put("method", it.name) }
            "bucket" -> expenseBucket(text)?.let { state.put("bucket", it.name) }
            "reason" -> text.takeIf { validShortText(it, 500) }?.let { state.put("reason", it) }
            "updateValue" -> when {
                // A phone number wins over a note when the text parses as both.
                phone(text) != null -> state.put("newPhone", phone(text))
                note(text) != null -> state.put("newNote", note(text))
                else -> return null
            }
            "phoneOrSkip" -> state.put("phone", when {
                // Skip words store JSON null. Any other text is kept, cut to 40 characters.
                text in setOf("없음", "건너뛰기", "생략") -> JSONObject.NULL
                else -> text.take(40)
            })
        }
        state.remove("missing")
        return advance(state)
    }

    private suspend fun replay(state: JSONObject): AppChatToolResult {
        return try {
        when (state.optString("phase")) {
            "MISSING" -> {
                val field = state.getString("missing")
                ask(state, field, missingQuestion(field, state))
            }
            "SELECT" -> {
                val candidates = state.getJSONArray("candidates")
                val labels = (0 until candidates.length()).map { index ->
                    "${index + 1}번. ${candidateLabel(state.getString("operation"), candidates.getJSONObject(index))}"
                }
                AppChatToolResult(
                    (listOf("대상을 선택해 주세요.") + labels).joinToString("\n"),
                    state,
                    selectionOptions(candidates.length()),
                )
            }
            "REVIEW" -> AppChatToolResult(reviewText(state), state, REVIEW_OPTIONS)
            else -> AppChatToolResult("진행 중인 장부 작업을 다시 시작해 주세요.")
        }
        } catch (error: Throwable) {
            throw rethrow(error)
        }
    }

    private suspend fun reviseReview(text: String, oldState: JSONObject): AppChatToolResult? {
        val state = JSONObject(oldState.toString())
        val operation = oldState.getString("operation")
        val values = amounts(text)
        var changed = false
        // Needs two numbers: the first is supply and the second is VAT. For example, "공급가액 90000
        // 세액 9000" gives supply 90000 and vat 9000.
        val hasTaxSplitCorrection = (text.contains("공급가액") || text.contains("세액")) &&
            values.size >= 2 && operation in setOf(OPERATION_SALE, OPERATION_EXPENSE)
        if (hasTaxSplitCorrection) {
            state.put("supply", values[0]).put("vat", values[1])
            changed = true
        }
        val hasReceivedCorrection = text.contains("받은 금액") || text.contains("수납")
        if (hasReceivedCorrection && values.isNotEmpty() && operation == OPERATION_SALE) {
            state.put("received", values.first())
            changed = true
        } else if (!hasTaxSplitCorrection && (text.contains("금액") || text.contains("매출액") ||
                text.contains("지출액") || text.contains("수금액") || text.contains("취소액")) &&
            values.isNotEmpty() && operation != OPERATION_REVERSE_COLLECTION) {
            // A fully received sale stays fully received when its amount changes.
            val current = oldState.optLong("amount", -1)
            // The defaults -1 and -2 differ, so a missing amount or received never counts as
            // aligned. With amount 50000 and received 50000, "금액 60000" sets both to 60000. With
            // received 0, only the amount changes.
            val keepReceivedAligned = operation == OPERATION_SALE &&
                oldState.optLong("received", -2) == current
            state.put("amount", values.first())
            if (keepReceivedAligned) state.put("received", values.first())
            changed = true
        }
        paymentMethod(text)?.takeIf { operation in setOf(OPERATION_SALE, OPERATION_EXPENSE, OPERATION_COLLECTION) }
            ?.let { state.put("method", it.name); changed = true }
        expenseBucket(text)?.takeIf { operation == OPERATION_EXPENSE }
            ?.let { state.put("bucket", it.name); changed = true }
        explicitDate(text)?.let { state.put("date", it); changed = true }
        if (operation in setOf(OPERATION_SALE, OPERATION_OPENING)) {
            customerName(text)?.let { state.put("customer", it); changed = true }
        }
        // Every REVERSE_ operation accepts a reason edit.
        if (operation.startsWith("REVERSE_")) {
            reason(text)?.let { state.put("reason", it); changed = true }
        }
        if (operation == OPERATION_CUSTOMER_UPDATE) {
            phone(text)?.let { state.put("newPhone", it); changed = true }
            note(text)?.let { state.put("newNote", it); changed = true }
            renamedCustomer(text)?.let { state.put("newName", it); changed = true }
        }
        if (operation == OPERATION_CUSTOMER_CREATE) {
            phone(text)?.let { state.put("phone", it); changed = true }
            renamedCustomer(text)?.let { state.put("name", it); changed = true }
        }
        // Null when the text changed nothing recognisable.
        if (!changed) return null
        // Returns to MISSING with no pending field, so advance starts from the edited state.
        state.put("phase", "MISSING").remove("missing")
        return advance(state)
    }

    private suspend fun selectCandidate(text: String, oldState: JSONObject): AppChatToolResult? {
        // Accepts "2", "2번" or "2번 선택". The whole text must match, so extra words are not treated
        // as a choice.
        val match = Regex("^(?:([0-9]+)\\s*번(?:\\s*선택)?|([0-9]+))$").matchEntire(text) ?: return null
        val value = match.groupValues.drop(1).firstOrNull { it.isNotBlank() }?.toIntOrNull()
            ?: return null
        val candidates = oldState.getJSONArray("candidates")
        val index = value - 1
        // Out-of-range numbers, including "0", keep the old state and offer the same options
        // again.
        if (index !in 0 until candidates.length()) {
            return AppChatToolResult("목록에 있는 번호를 선택해 주세요.", oldState,
                selectionOptions(candidates.length()))
        }
        val state = JSONObject(oldState.toString()).put("candidate", candidates.getJSONObject(index))
        // The list is dropped once a candidate is picked, leaving only the chosen entry in the
        // state.
        state.remove("candidates")
        return advance(state)
    }

    private companion object {
        const val OPERATION_SALE = "SALE"
        const val OPERATION_OPENING = "OPENING"
        const val OPERATION_EXPENSE = "EXPENSE"
        const val OPERATION_COLLECTION = "COLLECTION"
        const val OPERATION_CUSTOMER_UPDATE = "CUSTOMER_UPDATE"
        const val OPERATION_CUSTOMER_CREATE = "CUSTOMER_CREATE"
        const val OPERATION_REVERSE_COLLECTION = "REVERSE_COLLECTION"

        val REVIEW_OPTIONS = listOf(
            "저장해 줘",
            "현금으로", "카드로", "계좌이체로",
            "날짜는 2026년 5월 20일", "메모는 스프링클러 수리",
            "공급가액 90000 세액 9000", "받은 금액 0원",
            "장기사용자산으로", "취소해 줘",
        )
    }
}
