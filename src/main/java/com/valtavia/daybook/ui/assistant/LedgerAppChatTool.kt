package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentMethod
import org.json.JSONObject

class LedgerAppChatTool(
    private val repository: LedgerRepository,
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean = { true },
) : AppChatTool {
    override val key = KEY

    override suspend fun handle(input: AppChatToolInput): AppChatToolResult? {
        // A pending state saved by another tool is ignored, so its text starts a fresh flow here.
        val pending = input.pending?.takeIf { it.optString("tool") == KEY }
        return if (pending != null) resume(input.text, pending) else begin(input.text)
    }

    private suspend fun begin(raw: String): AppChatToolResult? {
        val text = raw.trim()
        if (text.isEmpty() || mentionsEvidence(text)) return null
        // The first matching check wins. The order decides which flow starts when a text fits
        // several checks, such as a reversal that also reads like a sale.
        return when {
            isCustomerList(text) -> customerList()
            isCustomerDetail(text) -> customerDetail(text)
            isReversal(text) -> beginReversal(text)
            isOpening(text) -> beginOpening(text)
            isCollection(text) -> beginCollection(text)
            isCustomerCreate(text) -> beginCustomerCreate(text)
            isCustomerUpdate(text) -> beginCustomerUpdate(text)
            isExpense(text) -> beginExpense(text)
            isSale(text) -> beginSale(text)
            else -> null
        }
    }

    private suspend fun resume(raw: String, state: JSONObject): AppChatToolResult? {
        val text = raw.trim()
        // An empty reply repeats the current prompt instead of dropping the draft.
        if (text.isEmpty()) return replay(state)
        if (AppChatLanguage.isCancel(text)) return AppChatToolResult("작업을 취소했습니다.")
        // Text the calculator can answer is left for it, not read as an answer to this flow.
        ChatCalculator.answer(text)?.let { return null }
        // A new intent restarts the flow, unless the text is also a confirmation, which would
        // otherwise never reach commit.
        if (recognizeIntent(text) && !AppChatLanguage.isConfirm(text)) return begin(text)
        if (looksLikeAnotherTopic(text)) return null
        return when (state.optString("phase")) {
            "MISSING" -> answerMissing(text, state)
            "SELECT" -> selectCandidate(text, state)
            "REVIEW" -> when {
                // Only an explicit confirmation in REVIEW saves the draft.
                AppChatLanguage.isConfirm(text) -> commit(state)
                AppChatLanguage.isExplicitChange(text) ->
                    reviseReview(text, state) ?: AppChatToolResult(
                        "어느 필드를 바꿀지 알려 주세요. 예: ‘금액 2만원으로 바꿔줘’, ‘현금으로 바꿔줘’. " +
                            "현재 초안은 저장하지 않았습니다.",
                        state,
                        REVIEW_OPTIONS,
                    )
                else -> null
            }
            else -> null
        }
    }

    private suspend fun beginSale(text: String): AppChatToolResult? {
        val amounts = amounts(text)
        val draft =
            base("SALE")
                .put("date", date(text))
                .put("memo", "AI 채팅 입력")
        amounts.firstOrNull()?.let { draft.put("amount", it) }
        when {
            // amounts[0] is the total and amounts[1], when present, the amount received. For
            // example, "5만원 외상" gives received 0, and a second "3만원" gives received 30000.
            text.contains("외상") && amounts.size == 1 ->
                draft.put("received", 0L).put("method", JSONObject.NULL)
            amounts.size >= 2 -> draft.put("received", amounts[1])
            text.contains("전액") && amounts.isNotEmpty() -> draft.put("received", amounts[0])
        }
        paymentMethod(text)?.let {
            draft.put("method", it.name)
            // A single amount with a payment method and no credit marker counts as fully received.
            if (!text.contains("외상") && amounts.size == 1 && !draft.has("received")) {
                draft.put("received", amounts[0])
            }
        }
        customerName(text)?.let { draft.put("customer", it) }
        return advance(draft)
    }

    private suspend fun beginExpense(text: String): AppChatToolResult? {
        val draft =
            base("EXPENSE")
                .put("date", date(text))
                .put("memo", "AI 채팅 입력")
        amounts(text).firstOrNull()?.let { draft.put("amount", it) }
        paymentMethod(text)?.let { draft.put("method", it.name) }
        expenseBucket(text)?.let { draft.put("bucket", it.name) }
        return advance(draft)
    }

    private suspend fun beginCustomerCreate(text: String): AppChatToolResult? {
        val draft = base("CUSTOMER_CREATE")
        customerName(text)?.let { draft.put("name", it) }
        phone(text)?.let { draft.put("phone", it) }
        note(text)?.let { draft.put("note", it) }
        return advance(draft)
    }

    private suspend fun beginCustomerUpdate(text: String): AppChatToolResult? {
        // Without a recognised name, use the last word before "고객" as the search query.
        val query = customerName(text) ?: text.substringBefore("고객").substringAfterLast(' ').trim()
        val matches = matchingCustomers(query)
        // With no match, no draft is kept, so nothing stays pending.
        if (matches.isEmpty()) return AppChatToolResult("‘$query’ 고객을 찾지 못했습니다.")
        val draft = base("CUSTOMER_UPDATE")
        phone(text)?.let { draft.put("newPhone", it) }
        note(text)?.let { draft.put("newNote", it) }
        renamedCustomer(text)?.let { draft.put("newName", it) }
        return if (matches.size == 1) {
            draft.put("candidate", customerJson(matches.single()))
            advance(draft)
        } else {
            selection(
                draft,
                matches.map(::customerJson),
                matches.map { item ->
                    "${item.name} (${item.phone ?: "전화 없음"})"
                },
            )
        }
    }

    companion object {
        const val KEY = "ledger"
        private const val MAX_CANDIDATES = 5
        private val REVIEW_OPTIONS = listOf("확인하고 저장", "취소")

        private const val TAX_RULE = "KR-VAT-2026-GENERAL-V1"

        /**
         * The amount must end in 원: digits with a unit and an optional trailing 천 ("3만5천원"), comma
         * digits ("12,000원"), or Korean numeral words ("오만원").
         */
        private val AMOUNT_REGEX =
            Regex("""(?:[0-9][0-9,]*(?:억|만|천)(?:[0-9]+천)?|[0-9][0-9,]*|[일이삼사오육칠팔구십백천만억]+)\s*원""")
        private val AMOUNT_RANGE = 1L..999_999_999_999L

        private val CUSTOMER_STOP =
            setOf(
                "추가", "등록", "목록", "상세", "수정", "변경", "매출", "판매",
                "지출", "수금", "외상", "이름", "전화번호", "메모",
            )
    }
}
