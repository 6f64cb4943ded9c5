/*
 * Turns raw input into a dash-formatted ten-digit number, a structure category, title and detail
 * messages, and an optional suggested business type. The input is reduced to digits first.
 * Anything short of ten digits returns an INCOMPLETE result early, so the later when branches only
 * see full numbers. No checksum or registry lookup is performed.
 */
package com.valtavia.daybook.ui.screens

/**
 * complete is true only when exactly ten digits were present. suggestedBusinessType stays null
 * unless a corporation-type or exempt-individual structure is recognised.
 */
data class BusinessRegistrationNumberGuidance(
    val digits: String,
    val formatted: String,
    val structure: BusinessRegistrationNumberStructure,
    val title: String,
    val detail: String,
    val complete: Boolean,
    val suggestedBusinessType: String? = null,
)

fun businessRegistrationNumberGuidance(raw: String): BusinessRegistrationNumberGuidance {
    /**
     * Non-digits such as dashes or spaces are dropped, and digits past the tenth are cut, so
     * pasted "123-45-67890 " yields 1234567890.
     */
    val digits = raw.filter { it.isDigit() }.take(10)
    /**
     * Dashes appear while typing: 12345 shows as 123-45, and 1234567 as 123-45-67.
     */
    val formatted = when {
        digits.length <= 3 -> digits
        digits.length <= 5 -> "${digits.take(3)}-${digits.drop(3)}"
        else -> "${digits.take(3)}-${digits.substring(3, 5)}-${digits.drop(5)}"
    }
    if (digits.length != 10) {
        return BusinessRegistrationNumberGuidance(
            digits,
            formatted,
            BusinessRegistrationNumberStructure.INCOMPLETE,
            "숫자 10자리를 입력해 주세요",
            "번호를 입력해도 실제 등록 여부나 과세 상태가 확인되는 것은 아닙니다.",
            false,
        )
    }

    // The 4th and 5th digits encode the business category.
    val categoryCode = digits.substring(3, 5).toInt()
    /**
     * Code 00 matches no branch and becomes UNKNOWN. For example, 1234567890 has code 45, which is
     * individual taxable. The ranges 1..79 and 90..99 never overlap the single codes 80 to 89, so
     * branch order does not change the result.
     */
    val structure = when (categoryCode) {
        in 1..79 -> BusinessRegistrationNumberStructure.INDIVIDUAL_TAXABLE
        in 90..99 -> BusinessRegistrationNumberStructure.INDIVIDUAL_EXEMPT
        80 -> BusinessRegistrationNumberStructure.NON_CORPORATE_OR_MULTI_LEVEL
        89 -> BusinessRegistrationNumberStructure.RELIGIOUS_ORGANIZATION
        81, 86, 87, 88 -> BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_HEAD
        85 -> BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_BRANCH
        82 -> BusinessRegistrationNumberStructure.NON_PROFIT_CORPORATION
        83 -> BusinessRegistrationNumberStructure.GOVERNMENT_OR_LOCAL_AUTHORITY
        84 -> BusinessRegistrationNumberStructure.FOREIGN_CORPORATION
        else -> BusinessRegistrationNumberStructure.UNKNOWN
    }

    val (title, body) = when (structure) {
        BusinessRegistrationNumberStructure.INDIVIDUAL_TAXABLE -> 
            "번호 구조상 개인 과세사업자 범위" to "일반·간이 여부와 과세·면세 겸영 여부는 번호만으로 알 수 없습니다. 등록증 또는 국세청 상태조회 결과를 보고 직접 선택해 주세요."
        BusinessRegistrationNumberStructure.INDIVIDUAL_EXEMPT -> 
            "번호 구조상 개인 면세사업자 범위" to "현재 등록 상태와 겸영 여부는 번호만으로 확인되지 않습니다. 원본과 공식 조회 결과를 확인한 뒤 선택해 주세요."
        BusinessRegistrationNumberStructure.NON_CORPORATE_OR_MULTI_LEVEL -> 
            "번호 구조상 법인이 아닌 단체·다단계판매원 범위" to "실제 단체 유형과 과세 상태는 번호만으로 확인되지 않습니다."
        BusinessRegistrationNumberStructure.RELIGIOUS_ORGANIZATION -> 
            "번호 구조상 법인이 아닌 종교단체 범위" to "실제 등록 상태와 과세 여부는 번호만으로 확인되지 않습니다."
        BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_HEAD -> 
            "번호 구조상 영리법인 본점 범위" to "법인 형태와 현재 과세 상태는 등록증 또는 공식 조회로 확인해 주세요."
        BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_BRANCH -> 
            "번호 구조상 영리법인 지점 범위" to "본점 정보와 현재 과세 상태는 번호만으로 확인되지 않습니다."
        BusinessRegistrationNumberStructure.NON_PROFIT_CORPORATION -> 
            "번호 구조상 비영리법인·법인으로 보는 단체 범위" to "수익사업과 과세 여부는 번호만으로 확인되지 않습니다."
        BusinessRegistrationNumberStructure.GOVERNMENT_OR_LOCAL_AUTHORITY -> 
            "번호 구조상 국가·지자체·지방자치단체조합 범위" to "구체적인 기관 유형과 거래별 세금 구분은 별도로 확인해 주세요."
        BusinessRegistrationNumberStructure.FOREIGN_CORPORATION -> 
            "번호 구조상 외국법인 본점·지점·연락사무소 범위" to "국내 과세 상태와 사업장 형태는 번호만으로 확인되지 않습니다."
        BusinessRegistrationNumberStructure.UNKNOWN -> 
            "번호 구조를 분류하지 못했습니다" to "번호를 원본과 대조하고 사업자 유형과 세금 구분은 직접 확인해 주세요."
        // This branch is unreachable because incomplete numbers returned earlier; error keeps the
        // when exhaustive.
        BusinessRegistrationNumberStructure.INCOMPLETE -> error("handled above")
    }
    
    /**
     * Only the three corporation structures and foreign corporations map to CORPORATION, and
     * exempt individuals to INDIVIDUAL_EXEMPT. Taxable individuals, government, religious,
     * non-corporate and unknown numbers yield null.
     */
    val declaredTaxpayer = when (structure) {
        BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_HEAD,
        BusinessRegistrationNumberStructure.FOR_PROFIT_CORPORATION_BRANCH,
        BusinessRegistrationNumberStructure.NON_PROFIT_CORPORATION,
        BusinessRegistrationNumberStructure.FOREIGN_CORPORATION -> "CORPORATION"
        
        BusinessRegistrationNumberStructure.INDIVIDUAL_EXEMPT -> "INDIVIDUAL_EXEMPT"
        else -> null
    }

    return BusinessRegistrationNumberGuidance(digits, formatted, structure, title, body, true, declaredTaxpayer)
}
