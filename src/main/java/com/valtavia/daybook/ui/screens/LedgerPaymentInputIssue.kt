/*
 * Pairs an amount field with a validation reason and derives the Korean prompt shown for it. The
 * message is worked out again on each read from those two values alone.
 */
package com.valtavia.daybook.ui.screens

/** 금액 입력란의 검증 오류와 그 안내 문구 */
internal data class LedgerPaymentInputIssue(
    val field: LedgerPaymentField,
    val reason: LedgerPaymentIssueReason,
) {
    /**
     * REQUIRED and OUT_OF_RANGE give a different text for each field. Every other reason gives one
     * text for all fields.
     */
    val message: String
        get() = when (reason) {
            LedgerPaymentIssueReason.REQUIRED -> when (this.field) {
                LedgerPaymentField.TOTAL -> "판매 총액을 입력하세요."
                LedgerPaymentField.RECEIVED,
                LedgerPaymentField.COLLECTION_RECEIVED -> "받은 금액을 입력하세요."
                LedgerPaymentField.BALANCE -> "외상 잔액을 확인할 수 없습니다."
            }
            LedgerPaymentIssueReason.WHOLE_WON_REQUIRED -> "금액은 원 단위 정수로 입력하세요."
            // RECEIVED accepts zero, while TOTAL and COLLECTION_RECEIVED start at one won. For
            // BALANCE, this reason means there is no outstanding credit.
            LedgerPaymentIssueReason.OUT_OF_RANGE -> when (this.field) {
                LedgerPaymentField.TOTAL -> "금액은 1원 이상 999,999,999,999원 이하로 입력하세요."
                LedgerPaymentField.RECEIVED -> "받은 금액은 0원 이상 999,999,999,999원 이하로 입력하세요."
                LedgerPaymentField.COLLECTION_RECEIVED -> "외상 회수 금액은 1원 이상 999,999,999,999원 이하로 입력하세요."
                LedgerPaymentField.BALANCE -> "회수할 외상 잔액이 없습니다."
            }
            LedgerPaymentIssueReason.CONFIRMATION_REQUIRED -> "영수증에서 가져온 판매의 받은 금액을 직접 확인하세요."
            LedgerPaymentIssueReason.EXCEEDS_TOTAL -> "받은 금액은 판매 총액을 초과할 수 없습니다."
            LedgerPaymentIssueReason.EXCEEDS_BALANCE -> "받은 금액은 남은 외상을 초과할 수 없습니다."
        }
}
