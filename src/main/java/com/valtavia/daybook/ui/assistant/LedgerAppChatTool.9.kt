package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.PaymentMethod

class LedgerAppChatTool : AppChatTool {
    private fun parseAmount(raw: String): Long? {
        val value = raw.replace("원", "").replace(",", "").replace(" ", "").trim()
        // After stripping, an empty string passes all{} but toLongOrNull returns null, so blank
        // input yields null.
        if (value.all { it.isDigit() }) return value.toLongOrNull()?.takeIf { it in AMOUNT_RANGE }
        // Amounts written only in Korean numerals, e.g. "삼만오천"
        if (value.none { it.isDigit() }) {
            val digits = mapOf(
                '일' to 1L, '이' to 2L, '삼' to 3L, '사' to 4L, '오' to 5L,
                '육' to 6L, '칠' to 7L, '팔' to 8L, '구' to 9L,
            )
            var total = 0L
            var section = 0L
            var digit = 0L
            for (c in value) {
                val d = digits[c]
                if (d != null) {
                    digit = d
                    continue
                }
                when (c) {
                    '십', '백', '천' -> {
                        // A bare 십, 백 or 천 means one of that unit, so "십오" is 10 + 5 = 15.
                        if (digit == 0L) digit = 1L
                        section += digit * when (c) {
                            '십' -> 10L
                            '백' -> 100L
                            else -> 1_000L
                        }
                        digit = 0L
                    }
                    '만', '억' -> {
                        // A bare 만 or 억 counts as one unit through coerceAtLeast, so "만" is
                        // 10,000. In "삼만오천", 삼 then 만 adds 30,000, and 오천 stays in section as
                        // 5,000, giving 35,000.
                        total += (section + digit).coerceAtLeast(1L) * (if (c == '만') 10_000L else 100_000_000L)
                        section = 0L
                        digit = 0L
                    }
                    else -> return null
                }
            }
            return (total + section + digit).takeIf { it in AMOUNT_RANGE }
        }
        // Mixed digits and unit words, e.g. "3만5천" gives 3 × 10,000 + 5 × 1,000 = 35,000. Overflow
        // throws ArithmeticException.
        var total = 0L
        var active = value
        listOf("억" to 100_000_000L, "만" to 10_000L, "천" to 1_000L).forEach { (unit, factor) ->
            if (unit !in active) return@forEach
            // limit = 2 splits at the first unit only, and the rest carries the smaller units. A
            // prefix must be plain digits, so "5천만" returns null.
            val parts = active.split(unit, limit = 2)
            // An empty prefix means one, so "만5000" is 15,000.
            val prefix = parts[0].ifEmpty { "1" }.toLongOrNull() ?: return null
            total = Math.addExact(total, Math.multiplyExact(prefix, factor))
            active = parts[1]
        }
        if (active.isNotEmpty()) total = Math.addExact(total, active.toLongOrNull() ?: return null)
        return total.takeIf { it in AMOUNT_RANGE }
    }

    private fun customerName(text: String): String? {
        Regex("""([가-힣A-Za-z0-9_-]{1,30})\s*(?:고객|거래처|님)(?:에게|의)?""").find(text)?.let {
            val candidate = it.groupValues[1]
            if (validCustomerToken(candidate)) return candidate
        }
        Regex("""(?:고객|거래처)\s*[:은는]?\s*([가-힣A-Za-z0-9_-]{1,30})""").find(text)?.let {
            val candidate = it.groupValues[1]
            if (validCustomerToken(candidate)) return candidate
        }
        return null
    }

    private fun validCustomerToken(value: String): Boolean = CUSTOMER_STOP.none { value.startsWith(it) }

    private fun renamedCustomer(text: String): String? =
        Regex("""이름을?\s*([^\s,]+)(?:으)?로\s*(?:변경|수정)""").find(text)?.groupValues?.get(1)

    /**
     * Matches mobile numbers with optional hyphen or space separators, returned as written.
     */
    private fun phone(text: String): String? = Regex("""01[016789][- ]?[0-9]{3,4}[- ]?[0-9]{4}""").find(text)?.value

    /**
     * The lazy capture stops at the first action verb or at the end, and drops surrounding quotes
     * and a trailing "로".
     */
    private fun note(text: String): String? = Regex("""메모(?:를|는)?\s*['"]?(.+?)['"]?(?:로\s*)?(?:수정|변경|추가|$)""")
        .find(text)?.groupValues?.get(1)?.trim()

    private fun reason(text: String): String? =
        Regex("""(?:사유|이유)\s*[:은는]?\s*(.+)$""").find(text)?.groupValues?.get(1)?.trim()

    /**
     * Checks run in order, so text naming both 카드 and 현금 gives CARD.
     */
    private fun paymentMethod(text: String): PaymentMethod? = when {
        "카드" in text -> PaymentMethod.CARD
        "현금" in text -> PaymentMethod.CASH
        "이체" in text || "계좌" in text -> PaymentMethod.TRANSFER
        else -> null
    }

    /**
     * Purchase words are checked before operating ones.
     */
    private fun expenseBucket(text: String): ExpenseBucket? = when {
        listOf("매입", "재료", "원재료", "상품").any { it in text } -> ExpenseBucket.PURCHASE
        listOf("운영", "비품", "소모품", "임차", "월세").any { it in text } -> ExpenseBucket.OPERATING_EXPENSE
        else -> null
    }

    private fun recognizeIntent(text: String): Boolean =
        isCustomerList(text) || isCustomerDetail(text) || isReversal(text) || isOpening(text) ||
            isCollection(text) || isCustomerCreate(text) || isCustomerUpdate(text) ||
            isExpense(text) || isSale(text)

    private fun isCustomerList(t: String) = hasCustomerNoun(t) && listOf("목록", "리스트", "명단").any { it in t }
    /**
     * How-to wording and any write intent take precedence over a customer detail view.
     */
    private fun isCustomerDetail(t: String) =
        hasCustomerNoun(t) && listOf("방법", "어떻게", "도움").none { it in t } &&
            listOf("상세", "내역", "외상", "보여", "알려").any { it in t } &&
            !isCollection(t) && !isOpening(t) && !isReversal(t)
    private fun isReversal(t: String) =
        mutationAllowed(t) && listOf("취소", "환불", "환급", "정정").any { it in t } &&
            listOf("매출", "판매", "지출", "비용", "수금", "회수", "기초", "이월").any { it in t }

    private fun isOpening(t: String) =
        mutationAllowed(t) && (t.contains("기초") || t.contains("이월")) && t.contains("외상") && hasWriteEvidence(t)

    private fun isCollection(t: String) =
        mutationAllowed(t) && (t.contains("수금") || t.contains("외상 회수") || t.contains("외상회수")) &&
            hasWriteEvidence(t)

    private fun isCustomerCreate(t: String) =
        mutationAllowed(t) && hasCustomerNoun(t) && listOf("추가", "등록").any { it in t }

    private fun isCustomerUpdate(t: String) =
        mutationAllowed(t) && hasCustomerNoun(t) && listOf("수정", "변경").any { it in t }

    private fun isExpense(t: String) =
        mutationAllowed(t) && listOf("지출", "비용", "경비").any { it in t } && hasWriteEvidence(t)

    private fun isSale(t: String) =
        mutationAllowed(t) && listOf("매출", "판매", "팔았").any { it in t } && hasWriteEvidence(t)

    private fun hasCustomerNoun(t: String) = t.contains("고객") || t.contains("거래처")

    private fun hasWriteEvidence(t: String): Boolean =
        amounts(t).isNotEmpty() || Regex("저장|등록|기록|입력|추가|올려|잡아|팔았|판매했|지출했|결제했|썼|수금했|회수했|받았|있었").containsMatchIn(t)

    /**
     * Queries, negations, questions and conditionals such as "이면" never count as write requests,
     * so hypotheticals are not recorded.
     */
    private fun mutationAllowed(t: String): Boolean =
        !AppChatLanguage.isNegativeOrQuestion(t) &&
            !Regex("""조회|요약|합계|얼마|현황|보여|알려|찾아|내역""").containsMatchIn(t) &&
            !Regex("""이면|라면|한다면|했으면""").containsMatchIn(t)

    private fun looksLikeAnotherTopic(t: String) = listOf(
        "계산", "설정", "영수증", "세금계산서", "증빙", "사업자", "세금", "도움", "날씨",
        "알림", "화면", "고정비", "요약", "은행", "입금계좌",
    ).any { it in t }

    private companion object {
        lateinit var AMOUNT_RANGE: LongRange
        lateinit var CUSTOMER_STOP: Set<String>
    }
}
