/*
 * Describes the inputs for the comprehensive income tax calculator and the rate table it uses.
 * Three field lists (business figures, other income amounts, and deductions with prepaid tax) are
 * wrapped into titled sections. The set of valid input keys is derived from those sections, so a
 * field counts as an input only if it sits in a section. Each bracket holds a rate and a
 * progressive deduction stored as a string. The deductions agree at each boundary: at 14,000,000,
 * 6% gives 840,000, and 15% minus 1,260,000 also gives 840,000. Amount normalization is passed to
 * the VAT form schema, so both calculators clean input the same way.
 */
package com.valtavia.daybook.ui.screens

/** 종합소득세 계산기의 입력 항목 구조와 누진공제 세율표. */
object JoytaxIncomeTaxSchema {

    /** 부가세 신고서 등에서 옮기는 사업소득 매출/매입/경비 항목. */
    val businessFields = listOf(
        JoytaxIncomeTaxField(
            key = "revenue_1st",
            label = "1기 매출 공급가액",
            help = "1.1~6.30 부가세 신고서 (1)~(3) 공급가액 합계",
        ),
        JoytaxIncomeTaxField(
            key = "revenue_2nd",
            label = "2기 매출 공급가액",
            help = "7.1~12.31 부가세 신고서 (1)~(3) 공급가액 합계",
        ),
        JoytaxIncomeTaxField(
            key = "purVat_1st",
            label = "1기 매입 공급가액",
            help = "1기 부가세 매입세액공제 공급가액",
        ),
        JoytaxIncomeTaxField(
            key = "purVat_2nd",
            label = "2기 매입 공급가액",
            help = "2기 부가세 매입세액공제 공급가액",
        ),
        JoytaxIncomeTaxField(
            key = "purNonVat",
            label = "부가세 불인정분 경비",
            help = "감가상각비·재산세·대출이자 등 부가세 매입에 넣지 않은 경비",
        ),
        JoytaxIncomeTaxField(
            key = "laborCost",
            label = "인건비",
            help = "급여·일용직 등 원천세 신고분",
        ),
    )

    /** 사업소득 외에 종합소득에 합산하는 소득금액 항목. */
    val otherIncomeFields = listOf(
        JoytaxIncomeTaxField(
            key = "interestIncome",
            label = "이자소득금액",
            help = "금융소득 종합과세 대상 금액을 확인해 입력",
        ),
        JoytaxIncomeTaxField(
            key = "dividendIncome",
            label = "배당소득금액",
            help = "Gross-up 반영 후 소득금액",
        ),
        JoytaxIncomeTaxField(
            key = "wageIncome",
            label = "근로소득금액",
            help = "총급여가 아니라 근로소득공제 후 금액",
        ),
        JoytaxIncomeTaxField(
            key = "pensionIncome",
            label = "연금소득금액",
            help = "총연금액이 아니라 연금소득공제 후 금액",
        ),
        JoytaxIncomeTaxField(
            key = "otherIncome",
            label = "기타소득금액",
            help = "총수입에서 해당 필요경비를 뺀 소득금액",
        ),
    )

    /** 사용자가 확인해 입력하는 소득공제와 기납부세액 항목. */
    val taxFields = listOf(
        JoytaxIncomeTaxField(
            key = "incomeDeduction",
            label = "종합소득공제",
            help = "본인 기본공제 150만원 등 확인한 공제 합계",
        ),
        JoytaxIncomeTaxField(
            key = "prepaidTax",
            label = "기납부세액",
            help = "원천징수세액·중간예납 등 실제 납부를 확인한 금액",
        ),
    )

    /**
     * Wraps the three field lists in order: business, other income, then tax fields. Each list is
     * used once here, so a field added to a list appears in its section and also in inputKeys.
     */
    val sections = listOf(
        JoytaxIncomeTaxSection(
            title = "사업소득금액 계산",
            subtitle = "부가세 1기·2기 신고서의 공급가액을 나눠 입력",
            fields = businessFields,
        ),
        JoytaxIncomeTaxSection(
            title = "종합소득금액 합산",
            subtitle = "사업소득 외 소득은 각 소득공제 후 금액을 확인해 입력",
            fields = otherIncomeFields,
        ),
        JoytaxIncomeTaxSection(
            title = "예상세액 계산",
            subtitle = "종합소득공제와 기납부세액은 자동 확인하지 않음",
            fields = taxFields,
        ),
    )

    /**
     * Object properties initialize in textual order, so this must stay below sections; if it came
     * earlier, sections would still be null when read. All 13 keys are currently distinct. toSet
     * would quietly merge any repeated key into one entry.
     */
    val inputKeys: Set<String> = sections
        .flatMap { it.fields }
        .map { it.key }
        .toSet()

    /** 과세표준 구간별 세율(%)과 누진공제액(원). */
    val brackets = listOf(
        JoytaxIncomeTaxBracket("1,400만원 이하", 6, "0"),
        JoytaxIncomeTaxBracket("1,400만 ~ 5,000만원", 15, "1260000"),
        JoytaxIncomeTaxBracket("5,000만 ~ 8,800만원", 24, "5760000"),
        JoytaxIncomeTaxBracket("8,800만 ~ 1.5억원", 35, "15440000"),
        JoytaxIncomeTaxBracket("1.5억 ~ 3억원", 38, "19940000"),
        JoytaxIncomeTaxBracket("3억 ~ 5억원", 40, "25940000"),
        JoytaxIncomeTaxBracket("5억 ~ 10억원", 42, "35940000"),
        JoytaxIncomeTaxBracket("10억원 초과", 45, "65940000"),
    )

    /**
     * Heading and body pairs are kept in a List, not a Map, so the order written here is preserved
     * and two groups could share a heading.
     */
    val helpGroups = listOf(
        "부가세 신고서에서 옮기기" to
            "총수입은 1기·2기 과세 매출 공급가액을, 부가세 매입분은 공제 대상 매입 공급가액을 옮깁니다. 간주임대료 등 별도 수입과 불공제 여부는 자동 확인하지 않습니다.",
        "필요경비" to
            "부가세 매입분, 부가세에 넣지 않은 경비, 인건비를 합산합니다. 장부의 증빙 종류만으로 소득세 필요경비 인정 여부를 확정하지 않습니다.",
        "다른 소득과 공제" to
            "이자·배당·근로·연금·기타소득은 신고에 사용할 소득금액을 입력합니다. 공제 자격과 기납부 사실은 사용자가 확인해야 합니다.",
        "결과 범위" to
            "원본 JoyTAX 간이 계산 흐름을 재현한 참고값입니다. 세액감면, 결손금 처리, 신고 유형과 최신 법 적용을 검증한 국세청 제출 결과가 아닙니다.",
    )

    /** 금액 입력 정규화는 부가세 서식과 같은 규칙을 쓴다. */
    fun normalizeAmountInput(raw: String): String = JoytaxVatFormSchema.normalizeAmountInput(raw)
}
