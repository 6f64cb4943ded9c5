package com.valtavia.daybook.ui.screens

/** 금액 입력란 식별자 */
internal enum class LedgerPaymentField {
    /**
     * Each field gets its own wording in LedgerPaymentInputIssue messages.
     */
    TOTAL,
    RECEIVED,
    COLLECTION_RECEIVED,
    BALANCE,
}
