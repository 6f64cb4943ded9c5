/*
 * Decides whether a clarification answer is folded into the pending question as a marked follow-up
 * line, and recovers the latest answer from merged text. merge, hasFollowup and displayText all
 * depend on the format of answerMarker.
 */
package com.valtavia.daybook.network

object AssistantClarificationPolicy {
    private val mergeable = setOf(
        "action_type", "gross_amount", "business_date", "payment_method",
        "expense_bucket", "record_details",
    )
    /**
     * Matches a whole follow-up line and captures the answer text after the colon.
     */
    private val answerMarker = Regex("(?m)^사용자 추가 답변\\([^)]+\\):\\s*(.+)$")

    fun hasFollowup(question: String): Boolean = answerMarker.containsMatchIn(question)

    /**
     * Appends a short clarification answer to the pending question, unless the answer
     * looks like a new, unrelated question; otherwise returns the trimmed answer alone.
     */
    fun merge(
        pendingQuestion: String?,
        field: String?,
        answer: String,
    ): String {
        val current = answer.trim()
        require(current.isNotEmpty())
        val pending = pendingQuestion?.trim() ?: ""
        // Text that already holds a marker is never merged again and is returned trimmed.
        if (!hasFollowup(current)) {
            val mentionsLedger =
                current.contains("매출|매츌|매상|판매|판돈|지출|지츌|경비|쓴돈|매입|외상|부가세".toRegex())
            val mentionsAmount =
                current.contains("(?:\\d[\\d,.]*|[일이삼사오육칠팔구십백천만]+)\\s*(?:원|만|천|백)".toRegex())
            val asksAction =
                current.contains("알려|현황|얼마|조회|보여|기록|저장|등록|추가|입력|올려|적어|써|넣어".toRegex())
            val reportsPastTrade = current.contains("팔았|판매했|벌었|벌어|샀|구매했|썼".toRegex())
            val asksGeneral =
                current.contains("추천|설명|날씨|고마워|고맙|안녕|뭐야|무엇|어떻게|왜|세금|소득세|종소세|부가세".toRegex())
            val isPeriodQuery = current.replace("\\s+".toRegex(), "")
                .matches("^(오늘|어제|이번주|지난주|이번달|이달|지난달|전월)(매출|지출|경비|수납|수납액|외상)(은|는)?$".toRegex())
            val looksLikeAnswer = mentionsLedger || mentionsAmount ||
                current.contains("현금|카드|이체|오늘|어제|내일|그제|\\d{4}-\\d{1,2}-\\d{1,2}|운영비|재료|상품|매입|취소|그만|됐어|안할|안 할|하지 마|하지마".toRegex())
            val isRecordDetails = field == "record_details"
            val maxLength = if (isRecordDetails) 300 else 80
            // An answer belongs to the pending question only if it is short (80 characters, or 300
            // for record_details), has no question mark, reports no past trade, is neither a
            // period query nor a general question, and contains answer-like terms. Anything else
            // counts as a new question.
            val isUnrelatedNewQuestion = if (
                current.length <= maxLength &&
                !current.contains('?') &&
                !current.contains('？') &&
                !reportsPastTrade &&
                !isPeriodQuery &&
                !asksGeneral &&
                looksLikeAnswer &&
                !current.contains("앞으로|기본|항상|잊어|기억".toRegex())
            ) {
                // Example: for field gross_amount, the answer 5만원 has an amount but no ledger
                // term, so it is not unrelated and gets merged.
                if (isRecordDetails) asksAction else mentionsLedger && (asksAction || mentionsAmount)
            } else {
                true
            }
            val followup = "$pending\n사용자 추가 답변($field): $current"
            // Merging also needs a mergeable field and a non-empty pending question. For
            // sale_receipt, manual_adjustment and app_tool, only the bare answer is returned.
            if (
                field in mergeable &&
                pending.isNotEmpty() &&
                !isUnrelatedNewQuestion &&
                followup.length <= 2_000
            ) {
                return followup
            }
        }
        return current
    }

    fun displayText(question: String): String {
        // Shows the last marked answer. If there is none, or it is empty, marker lines are
        // stripped and the rest is shown.
        answerMarker.findAll(question).lastOrNull()?.groupValues?.get(1)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.let { return it }
        return question.lineSequence()
            .filterNot { it.startsWith("사용자 추가 답변(") }
            .joinToString("\n")
            .trim()
    }
}
