/*
 * Sorts a user instruction into registration, receipt or ASK by finding Korean keywords in its
 * lowercased text.
 */
package com.valtavia.daybook.ui.assistant

object ChatDocumentIntentPolicy {
    fun classify(instruction: String): ChatDocumentKind {
        // Removing all whitespace lets spaced input such as "사업자 등록" still match "사업자등록".
        val normalized = instruction.lowercase().replace(Regex("\\s+"), "")
        val hasRegistrationTerms = listOf(
            "사업자등록",
            "사업자증",
            "사업자번호",
            "사업자정보",
            "매장정보",
            "가게정보",
        ).any(normalized::contains)
        val hasReceiptTerms = listOf(
            "영수증",
            "지출",
            "매출",
            "운영비",
            "재료비",
            "매입",
            "카드전표",
            "장부",
        ).any(normalized::contains)

        // Terms from both lists are ambiguous, so "사업자등록 영수증" returns ASK, as does text that
        // matches neither list.
        return when {
            hasRegistrationTerms && hasReceiptTerms -> ChatDocumentKind.ASK
            hasRegistrationTerms -> ChatDocumentKind.BUSINESS_REGISTRATION
            hasReceiptTerms -> ChatDocumentKind.RECEIPT
            else -> ChatDocumentKind.ASK
        }
    }
}
