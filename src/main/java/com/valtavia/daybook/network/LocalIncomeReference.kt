/*
 * Answers a free-text question about the shop's 2026 income tax with a JSON reply built from fixed
 * rules, or returns null when the text is not recognised as such a question. The question is
 * compacted and screened by regexes. A chain of guards then returns an INCOME_TAX_NEEDS_INPUT
 * reply for unsupported years, relative years, typed amounts, adjustments, or a business type
 * other than INDIVIDUAL_GENERAL. Past the guards, ledger totals from 1 January 2026 to today are
 * fed as a taxable base to LocalTaxApi's estimate endpoint. The figures are rendered as an answer,
 * facts and limitations. Clock and date are injected so every timestamp and period comes from the
 * same source.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.LedgerDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * now stamps data_as_of; today fixes the end of the ledger period and defaults to the date in
 * Asia/Seoul. Both are also handed to LocalTaxApi so that the estimate sees the same clock.
 */
internal class LocalIncomeReference(
    private val db: LedgerDatabase,
    private val now: () -> Instant = { Instant.now() },
    private val today: () -> LocalDate = { LocalDate.now(SEOUL) },
) {
    private val dao = db.dao()
    // Key-value store read below for the shop profile JSON.
    private val state = db.privateDao()

    // The guards run in a fixed order and the first match wins. A question naming 2025 is refused
    // for its year before any amount or adjustment in it is looked at. No guard writes to the
    // ledger.
    suspend fun answer(question: String): JSONObject? {
        if (!isQuestion(question)) return null
        val compacted = compact(question)
        // years holds numeric years such as 2026 or 25년 → 2025. otherYears holds spelled-out
        // Hangul years other than the one 2026 spelling, which this class does not parse into
        // numbers.
        val (years, otherYears) = requestedYears(compacted)
        if (otherYears.isNotEmpty()) {
            val requested = otherYears.joinToString(", ")
            return needsInput(
                answer = "말씀한 연도 표현($requested)은 2026년으로 바꾸어 해석하지 않았습니다. 현재는 2026년 규칙만 지원합니다. 2026년 장부 참고 계산을 원하는지 확인해 주세요.",
                missingInput = "정확한 지원 연도 확인",
                nextAction = "2026년이면 숫자로 2026년을 명시해 다시 요청",
                year = requested,
            )
        }
        // No year at all means 2026 is assumed. A set such as {2026, 2025} still fails and is
        // reported sorted as "2025, 2026".
        if (years.isNotEmpty() && years != setOf(2026)) {
            val requested = years.sorted().joinToString(", ")
            return needsInput(
                answer = "요청한 ${requested}년 소득세는 이 장부 참고 계산에서 지원하지 않습니다. 현재는 2026년 규칙만 지원하며, 요청 연도를 2026년으로 바꾸어 계산할지 확인해 주세요.",
                missingInput = "지원 연도 확인",
                nextAction = "2026년 장부 참고 계산을 원하면 2026년으로 다시 요청",
                year = requested,
            )
        }
        if (RELATIVE_OTHER_YEAR.containsMatchIn(compacted)) {
            return needsInput(
                answer = "작년·내년처럼 2026년이 아닌 기간은 현재 장부 참고 계산에서 지원하지 않습니다. 2026년 계산을 원하는지, 해당 연도의 별도 세무 검토가 필요한지 알려 주세요.",
                missingInput = "정확한 지원 연도 확인",
                nextAction = "2026년이면 2026년으로 다시 요청하고, 다른 연도면 세무 검토",
                year = "other",
            )
        }
        // Any amount with a currency unit, such as 3000만원, stops here without a tax figure. The
        // amount is neither stored nor used as an assumption.
        if (hasExplicitMoney(compacted)) {
            return needsInput(
                answer = "질문에 적은 매출·지출·과세표준·공제 등의 금액을 실제 장부에 추가하거나 세금 계산 가정에 반영하지 않았고, 그 금액을 무시한 세액도 계산하지 않았습니다. 장부도 저장하거나 변경하지 않았습니다. 실제 거래라면 먼저 매출·지출 기록 화면에서 검토해 저장하고, 가정·공제·기납부 금액이라면 소득세 화면의 장부 참고값과 별도로 세무 검토를 받아 주세요.",
                missingInput = "질문의 금액이 실제 장부 거래인지 가정·공제·기납부 금액인지 확인",
                nextAction = "실제 거래는 장부에서 검토 후 저장하고, 그 밖의 금액은 별도 세무 검토",
            )
        }
        // Phrases asking to leave deductions or other income out are stripped first. Only a bare
        // mention of an adjustment still trips ADJUSTMENT_TERM.
        val withoutSupportedExclusion = SUPPORTED_EXCLUSION.replace(compacted, "")
        if (ADJUSTMENT_TERM.containsMatchIn(withoutSupportedExclusion)) {
            return needsInput(
                answer = "말씀한 공제·감면·기납부세액·다른 소득 같은 조정은 이 장부 참고 계산에 자동 반영할 수 없습니다. 그 금액을 무시한 세액도 계산하지 않았습니다. 소득세 화면에서 2026년 장부 참고값을 확인한 뒤 조정 자료와 함께 세무 검토를 받아 주세요.",
                missingInput = "공제·감면·기납부세액·다른 소득의 검증된 세무 조정",
                nextAction = "소득세 화면에서 장부 참고값 확인 후 조정 자료로 세무 검토",
            )
        }

        // A missing profile or blank business_type becomes UNKNOWN, which fails the check and is
        // echoed in the answer. Malformed stored JSON makes the org.json constructor throw.
        val profile = state.value(SHOP_PROFILE_KEY)?.let { JSONObject(it.valueJson) }
        val businessType = profile?.optString("business_type")?.takeIf { it.isNotBlank() } ?: "UNKNOWN"
        if (businessType != "INDIVIDUAL_GENERAL") {
            return needsInput(
                answer = "이 계산은 사업자 유형이 일반 개인사업자로 확인된 단일 매장만 지원합니다. 현재 사업자 유형은 $businessType 입니다. 매장 정보에서 사업자 유형을 확인해 주세요.",
                missingInput = "일반 개인사업자 여부",
                nextAction = "매장 정보의 사업자 유형 확인",
            )
        }

        val taxYear = 2026
        val calculationToday = today()
        val fromDate = LocalDate.of(taxYear, 1, 1)
        // The period is capped at year end. On 2026-05-10 it runs 2026-01-01..2026-05-10, and from
        // 2027 on it stays at 2026-12-31.
        val toDate = minOf(calculationToday, LocalDate.of(taxYear, 12, 31))
        // Month or week words never narrow the range. They only prefix a notice that the full
        // year-to-date total was used.
        val periodNotice = if (MONTH_OR_SHORT_PERIOD.containsMatchIn(compacted)) {
            "종합소득세는 연간 기준이라 말씀한 짧은 기간 대신 ${fromDate}부터 ${toDate}까지 현재 장부 누계로 참고 계산합니다. "
        } else ""
        val from = "$fromDate"
        val to = "$toDate"
        val totals = incomeLedgerTotals(db, from, to)
        val result = totals.recordedResult
        val reference = totals.referenceResult
        val base = base(fromDate, toDate, totals.unknownCount)
        val facts = listOf(
            fact("ledger_sales", "장부 매출", totals.sales, "KRW"),
            fact("ledger_expenses", "장부 지출", totals.expenses, "KRW"),
            fact("ledger_recorded_result", "기록상 수지", result, "KRW"),
        )
        // An empty ledger returns before the tax call, so no 0원 tax figure is ever reported for
        // it.
        if (!totals.hasRecords) {
            return base.put(
                "answer",
                "$periodNotice${fromDate}부터 ${toDate}까지 이 장부에 확정된 매출·지출 기록이 없어 소득세를 계산할 장부 근거가 없습니다. 장부가 비어 있다는 사실만으로 실제 세금이 0원이라고 판단할 수 없습니다. 올해 다른 소득이나 아직 기록하지 않은 매출·지출이 있나요?",
            )
                .put("intent", "INCOME_TAX_LEDGER_REFERENCE_EMPTY")
                .put("facts", array(facts))
        }

        // A negative reference result is clamped, so -2,000,000 becomes a base of 0. The note
        // appended at the answerWithNegativeBase step explains this.
        val assumedTaxableBase = reference.coerceAtLeast(0L)
        // The base is sent as a string with taxable_base_confirmed set to true. A null response
        // throws IllegalArgumentException rather than producing a partial answer.
        val taxEstimate = requireNotNull(
            LocalTaxApi(db, now = now, businessToday = today).handle(
                "/api/v1/tax/income/estimate",
                "POST",
                JSONObject()
                    .put("tax_year", taxYear)
                    .put("taxable_base", assumedTaxableBase.toString())
                    .put("taxable_base_confirmed", true)
                    .toString(),
            ),
        )
        // The amounts arrive as strings. getString throws if a key is missing, and toLong throws
        // if the value is not a whole number.
        val national = taxEstimate.getString("national_income_tax").toLong()
        val local = taxEstimate.getString("standard_local_income_tax_reference").toLong()
        val answer = "$periodNotice${fromDate}부터 ${toDate}까지 장부 매출은 ${money(totals.sales)}원, " +
            "지출은 ${money(totals.expenses)}원, 기록상 수지는 ${money(result)}원입니다. 세금 분해가 확인된 거래는 부가세를 제외하고, 미확인 거래는 총액으로 둔 장부 참고 수지 ${money(reference)}원을 과세표준으로 가정한 단순 참고 산출세액은 국세 ${money(national)}원입니다. 계산은 ${formula(assumedTaxableBase, national)}이고, 개인지방소득세 표준세율 참고액은 ${money(local)}원입니다. 공제·기납부세액·다른 소득·세무 조정을 반영한 실제 신고·납부세액이 아닙니다."
        val answerWithNegativeBase = if (reference < 0L) {
            "$answer 장부 참고 수지가 적자여서 계산 기준은 0원으로 두었으며, 이 결과는 환급액이 아닙니다."
        } else answer
        // The suffixes stack in a fixed order: the deficit note first, then the unknown-tax note.
        val answerWithUnknownTax = if (totals.unknownCount > 0) {
            "$answerWithNegativeBase 세금 구분 미확인 거래 ${totals.unknownCount}건, 순총액 ${money(totals.unknownGross)}원은 부가세를 추정하지 않고 총액으로 포함했습니다."
        } else answerWithNegativeBase
        return base
            .put("answer", answerWithUnknownTax)
            .put("intent", "INCOME_TAX_LEDGER_REFERENCE")
            .put(
                "facts",
                array(facts + listOf(
                    fact("income_reference_result", "부가세 확인분 제외 장부 참고 수지", reference, "KRW"),
                    fact("assumed_taxable_base", "단순 가정 과세표준", assumedTaxableBase, "KRW"),
                    fact("national_income_tax_reference", "종합소득세 단순 참고 산출세액", national, "KRW"),
                    fact("standard_local_income_tax_reference", "개인지방소득세 표준세율 참고액", local, "KRW"),
                    fact("unknown_tax_count", "세금 구분 미확인", totals.unknownCount.toLong(), "COUNT"),
                    fact("unknown_tax_gross", "세금 구분 미확인 순총액", totals.unknownGross, "KRW"),
                    textFact("income_ruleset", "국세 계산 규칙", taxEstimate.getString("national_ruleset")),
                    textFact("local_income_ruleset", "지방세 계산 규칙", taxEstimate.getString("local_ruleset")),
                )),
            )
    }

    // Three tests run in turn. The text must not hit the general out-of-scope list, which includes
    // 지방소득세 even though it contains 소득세. It must contain both a tax word and an estimate word. It
    // must carry at least one scope signal. Year, relative-year, amount and adjustment signals
    // count, so such questions reach the guards instead of returning null.
    private fun isQuestion(question: String): Boolean {
        val value = compact(question)
        if (value.isBlank() || OUT_OF_SCOPE_GENERAL.containsMatchIn(value)) return false
        if (!TAX_TERM.containsMatchIn(value) || !ESTIMATE_TERM.containsMatchIn(value)) return false
        return PERSONAL_BASIS_TERM.containsMatchIn(value) || CURRENT_YEAR_TERM.containsMatchIn(value) ||
            RELATIVE_OTHER_YEAR.containsMatchIn(value) || ADJUSTMENT_TERM.containsMatchIn(value) ||
            MONTH_OR_SHORT_PERIOD.containsMatchIn(value) || YEAR.containsMatchIn(value) ||
            SHORT_YEAR.containsMatchIn(value) || KOREAN_YEAR.containsMatchIn(value) ||
            hasExplicitMoney(value) || DIRECT_PERSONAL_ESTIMATE.matches(value)
    }

    // Removes whitespace and punctuation and lowercases. 내 장부 기준 matches as 내장부기준, and 3,000만원
    // becomes 3000만원, so the \s* parts of the patterns never see spaces.
    private fun compact(value: String) = value.trim().lowercase(Locale.ROOT).replace(Regex("[\\s.,!?·'\"()\\[\\]{}:;]+"), "")
    private fun hasExplicitMoney(value: String) = MONEY_TERM.containsMatchIn(compact(value))

    private fun requestedYears(value: String): Pair<Set<Int>, List<String>> {
        val years = linkedSetOf<Int>()
        YEAR.findAll(value).forEach { years += it.value.replace("년", "").trim().toInt() }
        // The lookbehind keeps the 26년 inside 2026년 from matching again. Only a standalone
        // two-digit year such as 26년도 becomes 2026.
        SHORT_YEAR.findAll(value).forEach { years += 2000 + it.value.removeSuffix("도").removeSuffix("년").toInt() }
        val korean = KOREAN_YEAR.findAll(value).map { it.value }.toList()
        if (korean.contains("이천이십육년")) years += 2026
        return years to korean.filterNot { it == "이천이십육년" }
    }

    // period is null here, and filters.tax_year carries the requested years text, other, or the
    // default 2026.
    private fun needsInput(answer: String, missingInput: String, nextAction: String, year: String = "2026"): JSONObject =
        JSONObject()
            .put("answer", answer)
            .put("intent", "INCOME_TAX_NEEDS_INPUT")
            .put("facts", array(listOf(
                textFact("income_reference_support_scope", "지원 범위", "2026년 일반 개인사업자 단일 매장 장부 참고 계산"),
                textFact("missing_input", "추가 확인", missingInput),
                textFact("next_action", "다음 행동", nextAction),
            )))
            .put("period", JSONObject.NULL)
            .put("filters", JSONObject().put("shop_scope", "authenticated_shop").put("tax_year", year))
            .put("data_as_of", now().toString())
            .put("sync_cursor", JSONObject.NULL)
            .put("limitations", array(listOf(
                "확인되지 않은 입력이나 지원하지 않는 조정 금액을 무시한 세액은 계산하지 않았습니다.",
                "이 기능은 신고·납부나 확정 세액 계산을 제공하지 않습니다.",
            )))
            .put("source_links", array(INCOME_SOURCES))
            .put("suggested_screen", "INCOME")
            .put("provider", "DETERMINISTIC")

    // Shared envelope for computed replies. The VAT-estimation limitation line is added only when
    // unknown-tax transactions exist.
    private fun base(from: LocalDate, to: LocalDate, unknownTaxCount: Int): JSONObject {
        val base = JSONObject()
            .put("data_as_of", now().toString())
            .put("sync_cursor", JSONObject.NULL)
            .put("provider", "DETERMINISTIC")
            .put("filters", JSONObject().put("shop_scope", "authenticated_shop").put("tax_year", "2026"))
            .put("period", JSONObject().put("start", from.toString()).put("end", to.toString()))
            .put("source_links", array(INCOME_SOURCES))
            .put("suggested_screen", "INCOME")
        val limitations = buildList {
            add("현재까지 이 기기에 확정된 2026년 이 매장 장부만 사용하며 연간 금액으로 환산하지 않습니다.")
            if (unknownTaxCount > 0) {
                add("세금 구분 미확인 거래는 부가세를 10/110으로 추정하지 않고 장부 총액 그대로 참고 수지에 포함했습니다.")
            }
            add("현재까지 장부 수지를 과세표준으로 가정한 단순 참고 산출세액이며 실제 신고·납부세액이 아닙니다.")
            add("다른 소득·필요경비 세무 조정·결손금·소득공제·세액공제와 감면·기납부세액은 제외했습니다.")
            add("지출의 부가세 공제 검토값은 소득세 필요경비 인정 여부가 아니므로 장부 지출을 임의로 제외하지 않았습니다.")
            add("개인지방소득세는 지방자치단체 조례를 확인하지 않은 표준세율 참고액입니다.")
        }
        return base.put("limitations", array(limitations))
    }

    // Values are always stored as strings so that large KRW amounts stay exact in JSON.
    private fun fact(id: String, label: String, value: Long, unit: String) =
        JSONObject().put("id", id).put("label", label).put("value", value.toString()).put("unit", unit)

    private fun textFact(id: String, label: String, value: String) =
        JSONObject().put("id", id).put("label", label).put("value", value).put("unit", "TEXT")

    private fun array(values: Iterable<*>) = JSONArray().also { array -> values.forEach { array.put(it) } }
    // Groups with commas regardless of device locale, e.g. 1234567 → 1,234,567 and -2000000 →
    // -2,000,000.
    private fun money(value: Long) = String.format(Locale.US, "%,d", value)

    // Brackets are ordered from the highest limit down; the first one the base exceeds applies.
    private fun formula(base: Long, national: Long): String {
        // Only the text is built here, while national comes from the estimate response. With base
        // 60,000,000, every limit above 50,000,000 is skipped, giving 6,240,000원 + (60,000,000원 -
        // 50,000,000원) × 24%. A base of exactly 50,000,000 is skipped too and falls to the
        // 14,000,000 row.
        for ((limit, baseTax, rate) in BRACKETS) {
            // The 0 row is never skipped, so it takes every base up to 14,000,000 and renders the
            // flat form, e.g. 0원 × 6%. That is why the error after the loop cannot be reached.
            if (base <= limit && limit != 0L) continue
            return if (limit == 0L) "${money(base)}원 × ${rate}% = ${money(national)}원"
            else "${money(baseTax)}원 + (${money(base)}원 - ${money(limit)}원) × ${rate}% = ${money(national)}원"
        }
        error("unreachable")
    }

    companion object {
        /**
         * Key of the stored shop profile whose business_type gates the calculation.
         */
        private const val SHOP_PROFILE_KEY = "shop-profile"
        private val SEOUL: ZoneId = ZoneId.of("Asia/Seoul")
        /**
         * The lookahead rejects four digits followed by a money unit, so 2000만원 is not read as the
         * year 2000 and is caught as an amount instead.
         */
        private val YEAR = Regex("""(?<!\d)(?:19|20)\d{2}(?!\d|\s*(?:원|만|억|천))\s*년?""")
        private val SHORT_YEAR = Regex("""(?<!\d)\d{2}년도?""")
        private val KOREAN_YEAR = Regex("""(?:이천[가-힣]{1,10}년)""")
        private val TAX_TERM = Regex("""(?:종합소득세|종소세|소득세)""")
        private val ESTIMATE_TERM = Regex("""(?:계산|얼마|얼마나|나올|예상|추정|미리|알려|봐줘|보여|추가|넣어|더해|반영|빼|차감|제외)""")
        private val PERSONAL_BASIS_TERM = Regex("""(?:내|우리)(?:장부|매출|소득세|종합소득세|종소세)|(?:내|우리)?장부(?:를)?(?:기반|기준)|장부로""")
        private val CURRENT_YEAR_TERM = Regex("""(?:올해|금년|2026\s*년?)""")
        private val OUT_OF_SCOPE_GENERAL = Regex(
            """(?:신고\s*(?:기한|기간|마감)|납부\s*(?:기한|기간|마감)|언제\s*(?:신고|납부)|세법|계산법|세율\s*(?:설명|표|구간)|미납|체납|가산세|원천징수|양도소득세|양도세|법인세|부가가치세|부가세|근로소득세|지방소득세)""",
        )
        private val RELATIVE_OTHER_YEAR = Regex("""(?:작년|지난해|전년도|재작년|내년|다음해|차년도)""")
        private val ADJUSTMENT_TERM = Regex("""(?:노란우산|공제|감면|기납부|결손금|타소득|다른소득|연금|부양가족)""")
        private val MONTH_OR_SHORT_PERIOD = Regex("""(?:이번달|이달|지난달|전월|이번주|지난주|오늘|어제|월간|주간)""")
        /**
         * Used with matches, so the whole compacted question must be a bare request such as
         * 종소세얼마나나올까. Any extra leading words make it fail.
         */
        private val DIRECT_PERSONAL_ESTIMATE = Regex("""^(?:내)?(?:종합소득세|종소세|소득세)(?:가|는|은)?(?:(?:얼마|얼마나|어느정도).*(?:나올|나오|될|예상).*|(?:계산|예상|추정)(?:해줘|해주세요|해봐|부탁).*)""")
        private val MONEY_TERM = Regex("""(?:(?:\d[\d,]*(?:\.\d+)?)|(?:[일이삼사오육칠팔구십백천만억]+))(?:원|만원|억원|만|억)""")
        /**
         * Only an exclusion word directly after the adjustment term counts. 공제는빼고 is stripped,
         * while 공제넣어 is left in.
         */
        private val SUPPORTED_EXCLUSION = Regex("""(?:소득공제|세액공제|공제|감면|기납부세액|다른소득)(?:는|은|를|을)?(?:제외하고|빼고|반영하지말고)""")
        private val INCOME_SOURCES = listOf(
            "https://www.law.go.kr/LSW/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1032882437",
            "https://www.law.go.kr/lsLinkCommonInfo.do?chrClsCd=010202&lsJoLnkSeq=1029492657",
        )

        /**
         * Each row gives a lower limit, the tax accumulated at that limit, and the percent applied
         * to the excess. The rows chain: 840,000 + (50,000,000 - 14,000,000) × 15% = 6,240,000,
         * which is the next row's accumulated tax.
         */
        private val BRACKETS = listOf(
            Triple(1_000_000_000L, 384_060_000L, 45),
            Triple(500_000_000L, 174_060_000L, 42),
            Triple(300_000_000L, 94_060_000L, 40),
            Triple(150_000_000L, 37_060_000L, 38),
            Triple(88_000_000L, 15_360_000L, 35),
            Triple(50_000_000L, 6_240_000L, 24),
            Triple(14_000_000L, 840_000L, 15),
            Triple(0L, 0L, 6),
        )
    }
}
