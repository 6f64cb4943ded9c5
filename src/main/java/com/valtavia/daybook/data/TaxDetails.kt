/*
 * Holds a transaction's tax split and evidence-review state, and checks both against the gross
 * amount and whether it is an expense. validated throws IllegalArgumentException at the first
 * broken rule and otherwise returns the same instance unchanged.
 */
package com.valtavia.daybook.data

import java.util.UUID

data class TaxDetails(
    val category: TaxCategory = TaxCategory.UNKNOWN,
    val supplyAmount: Long? = null,
    val vatAmount: Long? = null,
    val exemptAmount: Long? = null,
    val ruleVersion: String? = null,
    val reviewStatus: EvidenceReviewStatus = EvidenceReviewStatus.UNREVIEWED,
    val reviewedAt: String? = null,
    val reviewedContentSha256: String? = null,
    val reviewMethod: EvidenceReviewMethod = EvidenceReviewMethod.NONE,
    val deductibility: Deductibility = Deductibility.UNREVIEWED,
    val attachmentId: String? = null
) {
    /**
     * Gross must be at least 1 and below one trillion.
     */
    fun validated(gross: Long, isExpense: Boolean): TaxDetails {
        require(gross in 1L..<1_000_000_000_000L)

        when (category) {
            TaxCategory.UNKNOWN -> require(
                supplyAmount == null && vatAmount == null && exemptAmount == null && ruleVersion == null
            ) { "세금 미확인 거래에는 임의의 분해 금액을 저장하지 않습니다." }
            // For gross 11000, a split such as 10000 supply plus 1000 VAT passes, exempt must be
            // exactly 0, and a rule version is required.
            TaxCategory.TAXABLE -> require(
                supplyAmount != null && vatAmount != null && exemptAmount == 0L &&
                    supplyAmount >= 0L && vatAmount >= 0L &&
                    supplyAmount + vatAmount == gross && !ruleVersion.isNullOrBlank()
            ) { "공급가액과 세액의 합계가 총액과 같아야 합니다." }
            // Exempt puts the whole gross in exemptAmount; zero-rated puts it all in supplyAmount.
            TaxCategory.EXEMPT -> require(
                supplyAmount == 0L && vatAmount == 0L && exemptAmount == gross && !ruleVersion.isNullOrBlank()
            ) { "면세 거래 금액을 확인하세요." }
            TaxCategory.ZERO_RATED -> require(
                supplyAmount == gross && vatAmount == 0L && exemptAmount == 0L &&
                    !ruleVersion.isNullOrBlank()
            ) { "영세율 거래 금액을 확인하세요." }
        }

        val reviewed = reviewStatus == EvidenceReviewStatus.REVIEWED
        // An attachment id must be a UUID in its canonical string form.
        attachmentId?.let { id ->
            val isUuid = runCatching { UUID.fromString(id).toString() == id }
                .getOrDefault(false)
            require(isUuid) { "첨부 식별자가 올바르지 않습니다." }
        }
        // A null hash passes; otherwise it must be 64 lowercase hex characters.
        val hashValid = reviewedContentSha256 == null ||
            reviewedContentSha256.matches(Regex("[0-9a-f]{64}"))
        // MANUAL needs only a review time, while ATTACHMENT also needs an attachment id and a
        // hash.
        val reviewEvidenceValid = reviewedAt != null && hashValid &&
            reviewMethod in setOf(EvidenceReviewMethod.MANUAL, EvidenceReviewMethod.ATTACHMENT) &&
            (reviewMethod != EvidenceReviewMethod.ATTACHMENT ||
                (attachmentId != null && reviewedContentSha256 != null && hashValid))
        // This works both ways: a non-REVIEWED status with a time and MANUAL method also fails.
        require(reviewed == reviewEvidenceValid) { "증빙 검토 상태와 확인 근거가 일치하지 않습니다." }
        require(
            reviewed || reviewedContentSha256 == null
        ) { "미검토 증빙에는 파일 해시를 저장할 수 없습니다." }
        // A sale must keep deductibility UNREVIEWED, and ELIGIBLE is allowed only once reviewed.
        require(isExpense || deductibility == Deductibility.UNREVIEWED) { "판매에는 매입세액 공제 판정을 저장하지 않습니다." }
        require(deductibility != Deductibility.ELIGIBLE || reviewed) { "공제 가능 판정은 증빙을 직접 확인한 뒤 저장할 수 있습니다." }
        return this
    }
}
