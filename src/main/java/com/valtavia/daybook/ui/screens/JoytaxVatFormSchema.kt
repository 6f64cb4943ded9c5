/*
 * Declares the fixed layout of a Korean VAT return form as seven ordered sections of numbered
 * rows. Each row names the field keys a user can edit (amountInput, taxInput) and the keys its
 * computed amount and tax are shown from (amountTo, taxTo). inputKeys is built from that layout,
 * and helpGroups holds explanatory text by row range. normalizeAmountInput turns typed won
 * expressions into plain integer strings.
 */
package com.valtavia.daybook.ui.screens

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/**
 * Members are initialized in declaration order, so sections must stay above inputKeys, which reads
 * it during initialization.
 */
object JoytaxVatFormSchema {
    /**
     * Rows marked total never carry an input key. Some output keys are shared across sections: row
     * 18 shows "c58" like row 58, and row 25 shows "g77.tax" like row 77. Rows 21–24 and 53–57 use
     * one key for both input and output. Positional calls follow row()'s parameter order, so row 8
     * has only taxInput "badDebt" and taxTo "a8.tax". In rows 42 and 43 the seventh argument, "뒤쪽
     * 참조", lands in rateText.
     */
    val sections: List<JoytaxVatFormSection> = listOf(
        JoytaxVatFormSection(
            title = "신고내용",
            subtitle = "서식 제1쪽",
            rows = listOf(
                row(1, "과세 - 세금계산서 발급분", "s1", amountTo = "a1.amt", taxTo = "a1.tax", rateText = "10 / 100"),
                row(2, "과세 - 매입자발행 세금계산서", "s2", amountTo = "a2.amt", taxTo = "a2.tax", rateText = "10 / 100"),
                row(3, "과세 - 신용카드·현금영수증 발행분", "s3", amountTo = "a3.amt", taxTo = "a3.tax", rateText = "10 / 100"),
                row(4, "과세 - 기타(정규영수증 외 매출분)", "s4", amountTo = "a4.amt", taxTo = "a4.tax", rateText = "10 / 100"),
                row(5, "영세율 - 세금계산서 발급분", "s5", amountTo = "a5.amt", taxTo = "a5.tax", rateText = "0 / 100"),
                row(6, "영세율 - 기타", "s6", amountTo = "a6.amt", taxTo = "a6.tax", rateText = "0 / 100"),
                row(7, "예정신고 누락분", amountTo = "a7.amt", taxTo = "a7.tax", help = "(32)~(36) 합계"),
                row(8, "대손세액 가감", null, "badDebt", null, "a8.tax", help = "공제는 음수"),
                row(9, "과세표준 및 매출세액 합계", amountTo = "a9.amt", taxTo = "a9.tax", total = true),
                row(10, "세금계산서 수취분 - 일반매입", "p10amt", "p10tax", "b10.amt", "b10.tax"),
                row(11, "세금계산서 수취분 - 고정자산 매입", "p11amt", "p11tax", "b11.amt", "b11.tax"),
                row(12, "예정신고 누락분", amountTo = "b12.amt", taxTo = "b12.tax", help = "(37)~(39) 합계"),
                row(13, "매입자발행 세금계산서", "p13amt", "p13tax", "b13.amt", "b13.tax"),
                row(14, "그 밖의 공제매입세액", amountTo = "b14.amt", taxTo = "b14.tax", help = "(40)~(48) 합계"),
                row(15, "매입세액 합계", amountTo = "b15.amt", taxTo = "b15.tax", total = true),
                row(16, "공제받지 못할 매입세액", amountTo = "b16.amt", taxTo = "b16.tax", help = "(49)~(52) 합계"),
                row(17, "매입세액 차감 계", amountTo = "b17.amt", taxTo = "b17.tax", total = true),
                row(18, "그 밖의 경감·공제세액", taxTo = "c58", help = "(53)~(58) 합계"),
                row(19, "신용카드매출전표등 발행공제 등", "cardIssueAmt", amountTo = "c19.amt", taxTo = "c19.tax", rateText = "1.3%", help = "아래 적용요건 판정 결과 사용"),
                row(20, "경감·공제세액 합계", taxTo = "c20", total = true),
                row(21, "예정신고 미환급세액", taxInput = "t21", taxTo = "t21"),
                row(22, "예정고지세액", taxInput = "t22", taxTo = "t22"),
                row(
                    23,
                    "사업양수자의 대리납부 기납부세액",
                    taxInput = "t23",
                    taxTo = "t23",
                ),
                row(24, "매입자 납부특례 기납부세액", taxInput = "t24", taxTo = "t24"),
                row(25, "가산세액 계", taxTo = "g77.tax", help = "(59)~(77) 합계"),
                row(
                    26,
                    "차감·가감하여 납부할 세액(환급받을 세액)",
                    taxTo = "final",
                    total = true,
                ),
            ),
        ),
        JoytaxVatFormSection(
            title = "예정신고 누락분 명세",
            subtitle = "확정신고 때만 입력",
            rows = listOf(
                row(32, "매출 - 과세 세금계산서", "n32", amountTo = "n32.amt", taxTo = "n32.tax", rateText = "10 / 100"),
                row(33, "매출 - 과세 기타", "n33", amountTo = "n33.amt", taxTo = "n33.tax", rateText = "10 / 100"),
                row(34, "매출 - 영세율 세금계산서", "n34", amountTo = "n34.amt", taxTo = "n34.tax", rateText = "0 / 100"),
                row(35, "매출 - 영세율 기타", "n35", amountTo = "n35.amt", taxTo = "n35.tax", rateText = "0 / 100"),
                row(36, "매출 누락 합계", amountTo = "n36.amt", taxTo = "n36.tax", total = true),
                row(37, "매입 - 세금계산서", "n37amt", "n37tax", "n37.amt", "n37.tax"),
                row(38, "매입 - 그 밖의 공제매입세액", "n38amt", "n38tax", "n38.amt", "n38.tax"),
                row(39, "매입 누락 합계", amountTo = "n39.amt", taxTo = "n39.tax", total = true),
            ),
        ),
        JoytaxVatFormSection(
            title = "그 밖의 공제매입세액 명세",
            subtitle = "(14) 세부 내역",
            rows = listOf(
                row(40, "신용카드매출전표등 수령분 - 일반매입", "o40", amountTo = "o40.amt", taxTo = "o40.tax", rateText = "10 / 100"),
                row(41, "신용카드매출전표등 수령분 - 고정자산매입", "o41", amountTo = "o41.amt", taxTo = "o41.tax", rateText = "10 / 100"),
                row(42, "의제매입세액", "o42amt", "o42tax", "o42.amt", "o42.tax", "뒤쪽 참조"),
                row(43, "재활용폐자원 등 매입세액", "o43amt", "o43tax", "o43.amt", "o43.tax", "뒤쪽 참조"),
                row(44, "과세사업 전환 매입세액", "o44amt", "o44tax", "o44.amt", "o44.tax"),
                row(45, "재고매입세액", "o45amt", "o45tax", "o45.amt", "o45.tax"),
                row(46, "변제대손세액", "o46amt", "o46tax", "o46.amt", "o46.tax"),
                row(47, "외국인 관광객에 대한 환급세액", "o47amt", "o47tax", "o47.amt", "o47.tax"),
                row(48, "합계", amountTo = "o48.amt", taxTo = "o48.tax", total = true),
            ),
        ),
        JoytaxVatFormSection(
            title = "공제받지 못할 매입세액 명세",
            subtitle = "(16) 세부 내역",
            rows = listOf(
                row(49, "공제받지 못할 매입세액", "x49amt", "x49tax", "x49.amt", "x49.tax"),
                row(50, "공통매입세액 면세사업등분", "x50amt", "x50tax", "x50.amt", "x50.tax"),
                row(51, "대손처분받은 세액", "x51amt", "x51tax", "x51.amt", "x51.tax"),
                row(52, "합계", amountTo = "x52.amt", taxTo = "x52.tax", total = true),
            ),
        ),
        JoytaxVatFormSection(
            title = "그 밖의 경감·공제세액 명세",
            subtitle = "(18) 세부 내역",
            rows = listOf(
                row(53, "전자신고 세액공제", taxInput = "c53", taxTo = "c53"),
                row(54, "전자세금계산서 발급세액 공제", taxInput = "c54", taxTo = "c54"),
                row(55, "택시운송사업자 경감세액", taxInput = "c55", taxTo = "c55"),
                row(56, "현금영수증사업자 세액공제", taxInput = "c56", taxTo = "c56"),
                row(57, "기타", taxInput = "c57", taxTo = "c57"),
                row(58, "합계", taxTo = "c58", total = true),
            ),
        ),
        JoytaxVatFormSection(
            title = "가산세 명세",
            subtitle = "해당하는 경우만 과세표준·공급가액·미납세액 등을 입력",
            rows = listOf(
                penalty(59, "사업자 미등록 등", "g59", "1 / 100"),
                penalty(60, "세금계산서 지연발급 등", "g60", "1 / 100"),
                penalty(61, "세금계산서 지연수취", "g61", "1 / 100"),
                penalty(62, "세금계산서 미발급 등", "g62", "2 / 100"),
                penalty(63, "전자세금계산서 발급명세 지연전송", "g63", "개인 1/1,000 · 법인 5/1,000"),
                penalty(64, "전자세금계산서 발급명세 미전송", "g64", "개인 3/1,000 · 법인 1/100"),
                penalty(65, "세금계산서합계표 제출 불성실", "g65", "1 / 100"),
                penalty(66, "세금계산서합계표 지연제출", "g66", "5 / 1,000"),
                penalty(67, "신고불성실 - 무신고(일반)", "g67", "20 / 100"),
                penalty(68, "신고불성실 - 무신고(부당)", "g68", "40 / 100"),
                penalty(69, "과소·초과환급신고(일반)", "g69", "10 / 100"),
                penalty(70, "과소·초과환급신고(부당)", "g70", "40 / 100"),
                row(71, "납부지연", "g71amt", amountTo = "g71.amt", taxTo = "g71.tax", rateText = "선택 일세율 × 경과일수", help = "미납세액·경과일수·일세율을 함께 입력"),
                penalty(72, "영세율 과세표준신고 불성실", "g72", "5 / 1,000"),
                penalty(73, "현금매출명세서 불성실", "g73", "1 / 100"),
                penalty(74, "부동산임대공급가액명세서 불성실", "g74", "1 / 100"),
                penalty(75, "매입자 납부특례 거래계좌 미사용", "g75", "20 / 100"),
                row(76, "매입자 납부특례 거래계좌 지연입금", taxInput = "g76tax", taxTo = "g76.tax", rateText = "직접 계산"),
                row(77, "합계", amountTo = "g77.amt", taxTo = "g77.tax", total = true),
            ),
        ),
        JoytaxVatFormSection(
            title = "면세사업 수입금액 및 계산서 발급·수취 명세",
            subtitle = "참고 기재 사항",
            rows = listOf(
                row(78, "면세사업 수입금액 1", "f78", amountTo = "f78"),
                row(79, "면세사업 수입금액 2", "f79", amountTo = "f79"),
                row(80, "수입금액 제외(고정자산 매각 등)", "f80", amountTo = "f80"),
                row(81, "합계", amountTo = "f81", total = true),
                row(82, "계산서 발급금액", "f82", amountTo = "f82"),
                row(83, "계산서 수취금액", "f83", amountTo = "f83"),
            ),
        ),
    )

    /**
     * Collects every non-null amountInput and taxInput from all rows and adds six keys that no row
     * declares. toSet drops any repeats.
     */
    val inputKeys: Set<String> =
        sections
            .flatMap { section -> section.rows.flatMap { row -> listOfNotNull(row.amountInput, row.taxInput) } }
            .plus(
                listOf(
                    "cardBizType",
                    "cardRetail",
                    "cardPrevSupply",
                    "gEntity",
                    "g71days",
                    "g71rate",
                ),
            )
            .toSet()

    /**
     * Pairs a row-range or topic heading with its guidance text, kept in display order. No row in
     * sections is numbered 27–31, yet this list carries a note for that range.
     */
    val helpGroups: List<Pair<String, String>> = listOf(
        "(1)~(9) 과세표준 및 매출세액" to
                "과세 매출은 공급가액을 증빙 유형별로 나눠 적습니다. 예정신고 누락과 대손세액은 별도 명세를 확인합니다.",
        "(27)~(31) 과세표준 명세" to
                "원본 계산 화면은 이 명세 입력을 생략합니다. 별도로 작성하는 경우 명세 합계가 (9)의 과세표준 합계와 일치하는지 확인하세요.",
        "(10)~(17) 매입세액" to
                "세금계산서 수취, 기타 공제매입, 불공제 명세를 나눠 적으며 증빙만으로 공제 가능성을 자동 확정하지 않습니다.",
        "(18)~(26) 경감·공제와 최종 세액" to
                "공제 자격, 예정고지·기납부 사실, 가산세는 사용자가 확인해야 합니다. 음수는 환급 참고액입니다.",
        "(59)~(77) 가산세" to
                "가산세 적용 사실과 기간·세율은 자동 확정하지 않습니다. 제공된 원본의 선택값은 신고 전 최신 규정 확인이 필요합니다.",
        "신고 시 제출 서류" to
                "해당되는 합계표·명세서·공제신고서·영세율 서류 등을 별도로 확인해야 하며 이 계산기는 제출을 수행하지 않습니다.",
    )

    /**
     * Thin wrapper so the table above can use named and defaulted arguments. rateText defaults to
     * empty, and total defaults to false.
     */
    private fun row(
        no: Int,
        label: String,
        amountInput: String? = null,
        taxInput: String? = null,
        amountTo: String? = null,
        taxTo: String? = null,
        rateText: String = "",
        total: Boolean = false,
        help: String? = null,
    ): JoytaxVatFormRow = JoytaxVatFormRow(
        no, label, amountInput, taxInput, amountTo, taxTo, rateText, total, help,
    )

    /**
     * Penalty rows take a typed amount under the key only, with no tax input. For example,
     * penalty(59, …, "g59", …) yields amountInput "g59", amountTo "g59.amt" and taxTo "g59.tax".
     */
    private fun penalty(no: Int, label: String, key: String, rateText: String): JoytaxVatFormRow =
        row(no, label, amountInput = key, amountTo = "$key.amt", taxTo = "$key.tax", rateText = rateText)

    /**
     * Evaluates a Korean won amount expression (e.g. "2억6,200만" → 262000000, "-1만" → -10000).
     * Accepted: plain integers, 억/만/천 groupings with optional fractional part, and the 원 suffix.
     * Input that cannot be parsed is returned unchanged.
     */
    fun normalizeAmountInput(raw: String): String {
        // Thousands separators, any whitespace and the 원 sign are removed anywhere in the text, so
        // "1,000 원" becomes "1000" before any matching.
        val compact = raw.trim().replace(Regex("[,\\s원]"), "")
        // An empty field stays empty, and a lone sign is kept as "-", with △ rewritten to "-".
        // This lets a user start typing a negative number without the input being rejected.
        if (compact.isEmpty() || compact == "-" || compact == "△") return if (compact == "△") "-" else compact
        // Plain integers are canonicalized through BigInteger, so there is no size limit. For
        // example, "007" becomes "7" and "-0" becomes "0".
        if (compact.matches(Regex("-?[0-9]+"))) return BigInteger(compact).toString()
        // Either "-" or "△" marks a negative value. The sign is only recorded here and is applied
        // after rounding.
        val negative = compact.startsWith('-') || compact.startsWith('△')
        // Both prefixes are removed in sequence, so "-△5만" is read with a single negative sign.
        val body = compact.removePrefix("-").removePrefix("△")
        // Unit groups must appear in descending order (억, then 만, then 천), followed by optional
        // plain digits. Only unit groups may have a fractional part. Text like "5만2억" fails to
        // match and comes back as the raw original, still including its commas and spaces.
        val match = Regex("^(?:(\\d+(?:\\.\\d+)?)억)?(?:(\\d+(?:\\.\\d+)?)만)?(?:(\\d+(?:\\.\\d+)?)천)?(\\d+)?$").matchEntire(body)
            ?: return raw
        // Drops the whole-match group, leaving four captures aligned with the multipliers below.
        // Groups that did not take part in the match come back as empty strings.
        val groups = match.groupValues.drop(1)
        // A body left empty after removing the sign, as in "-△", matches the pattern with every
        // group empty. It is returned unchanged rather than treated as zero.
        if (groups.all { it.isBlank() }) return raw
        // Multipliers follow the capture order: 억 = 10^8, 만 = 10^4, 천 = 10^3, and the trailing
        // digits are units.
        val multipliers = listOf(BigDecimal("100000000"), BigDecimal("10000"), BigDecimal("1000"), BigDecimal.ONE)
        // Sums each present group times its multiplier in exact decimal arithmetic. For example,
        // "1.23456만" gives groups ["", "1.23456", "", ""], which sums to 12345.6.
        val value = groups.zip(multipliers).fold(BigDecimal.ZERO) { acc, (part, multiplier) ->
            if (part.isBlank()) acc else acc.add(BigDecimal(part).multiply(multiplier))
        }
        // Adding 0.5 and flooring rounds half up on the unsigned magnitude, so 12345.6 becomes
        // 12346 and 10000.5 becomes 10001. toBigIntegerExact cannot fail after setScale(0).
        val rounded = value.add(BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR).toBigIntegerExact()
        // Negating after rounding makes the rounding symmetric, so "-1.00005만" gives "-10001". A
        // zero result prints as "0" even when the input was marked negative.
        return if (negative) rounded.negate().toString() else rounded.toString()
    }
}
