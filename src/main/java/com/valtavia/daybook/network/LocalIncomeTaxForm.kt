/*
 * Produces a reference income tax calculation. The input is validated and normalized first. In
 * LEDGER mode, its form fields are then replaced by totals built from the year's sale and expense
 * documents. The fields go to the calculator's compute, and the result is wrapped with the shop
 * profile, warnings, and counts of unresolved tax categories and unreviewed expenses. A SHA-256
 * fingerprint is taken over a key-sorted serialization of the ruleset, input, profile and ledger
 * rows, so key order never changes the hash.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.DocumentLineEntity
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.requireValidTaxSplit

import java.math.BigInteger
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/**
 * now supplies the data_as_of timestamp and is read once per calculate call.
 */
class LocalIncomeTaxForm(private val db: LedgerDatabase, private val now: () -> Instant) {
    private val dao = db.dao()

    /**
     * Normalization must run first because it rejects unknown keys and empties source_warnings
     * outside MANUAL mode. LEDGER mode then overwrites form_fields inside the normalized copy, so
     * normalized_input and the fingerprint carry the ledger-derived fields rather than the
     * caller's.
     */
    suspend fun calculate(input: JSONObject): JSONObject {
        val value = normalize(input)
        val year = value.getInt("tax_year")
        val mode = value.getString("mode")
        val profileEntity = db.privateDao().value("shop-profile")
        // A missing profile row yields an empty object, so business_type becomes UNKNOWN and
        // LEDGER mode is rejected below.
        val profileValue = profileEntity?.valueJson?.let(::JSONObject) ?: JSONObject()
        // The version falls back to the entity's version column, then to 0 when there is no row at
        // all.
        val profile = JSONObject()
            .put("version", profileValue.optLong("version", profileEntity?.version ?: 0))
            .put("business_type", profileValue.optString("business_type", "UNKNOWN"))
            .put("ledger_start_date", profileValue.opt("ledger_start_date") ?: JSONObject.NULL)
        if (mode == "LEDGER" && profile.getString("business_type") != "INDIVIDUAL_GENERAL")
            throw IllegalArgumentException("장부 불러오기는 개인 일반과세자 장부를 지원합니다. 다른 유형은 직접 입력으로 참고 계산해 주세요.")
        val basis = if (mode == "LEDGER") ledger(year) else null
        if (basis != null) value.put("form_fields", basis.fields)
        val payload = JoytaxIncomeTaxCalculation.compute(value.getJSONObject("form_fields"))
        // The array is copied through its text, so appending ledger warnings leaves the array
        // inside value, which is hashed, unchanged.
        val warnings = JSONArray(value.getJSONArray("source_warnings").toString())
        if (basis != null) {
            warnings.put("장부의 확인된 공급가액·면세액을 사용했습니다. 세금 구분 미확인 거래는 총액을 임시 반영했으므로 확인 후 수정해 주세요.")
            warnings.put("인건비는 명시된 인건비·급여·알바비·일용직 항목만 분리했습니다. 부가세 공제 미확인·불가 또는 증빙 없는 지출은 기타 경비 후보에 넣었으며, 소득세 필요경비로 인정된 것이 아닙니다. 불공제 부가세의 비용 반영 여부도 확인해 주세요.")
            warnings.put("이자·배당·근로·연금·기타 소득과 기납부세액은 장부에서 알 수 없어 0원으로 시작합니다. 소득공제 150만원도 원본 기본값이므로 직접 확인해 주세요.")
            // optString renders a JSON null as the text "null", which is why that text is filtered
            // out explicitly.
            val start = profile.optString("ledger_start_date").takeIf { it != "null" && it.isNotBlank() }
            // ISO dates compare correctly as strings, so a ledger starting in March of the chosen
            // year sorts after the year's first day and adds the warning.
            if (start != null && start > "$year-01-01") warnings.put("장부 시작일이 $start 입니다. 선택한 연도의 이전 자료가 빠져 있을 수 있습니다.")
            if (!basis.hasRecords) warnings.put("선택한 연도에 기록된 매출·지출이 없습니다. 0원은 실제 소득이 없다는 확인을 뜻하지 않습니다.")
        }
        // In MANUAL and SAMPLE modes, the ledger part of the fingerprint is an empty array.
        val evidence = basis?.fingerprint ?: JSONArray()
        // Fingerprint over the ruleset, the normalized input, the profile and the ledger rows used
        val hash = hash(canonical(JSONObject().put("ruleset", "JOYTAX-INCOME-TAX-COMPAT-V1").put("input", value).put("profile", profile).put("ledger", evidence)))
        return JSONObject()
            .put("tax_year", year).put("period_start", "$year-01-01").put("period_end", "$year-12-31").put("mode", mode)
            .put("normalized_input", value).put("form_result", payload).put("calculation_fingerprint", hash)
            .put("shop_profile", profile).put("ruleset", "JOYTAX-INCOME-TAX-COMPAT-V1").put("form_ruleset", "JOYTAX-INCOME-TAX-COMPAT-V1")
            .put("data_as_of", now().toString()).put("status", if (mode == "LEDGER") "INCOMPLETE" else "REFERENCE_ONLY")
            .put("unknown_count", basis?.unknownCount ?: 0).put("unknown_gross_amount", (basis?.unknownGross ?: BigInteger.ZERO).toString())
            .put("unreviewed_expense_count", basis?.unreviewedCount ?: 0).put("unreviewed_expense_gross_amount", (basis?.unreviewedGross ?: BigInteger.ZERO).toString())
            .put("calculation_warnings", warnings).put("limitations", JSONArray(LIMITATIONS)).put("source_urls", JSONArray(listOf(SOURCE_URL)))
    }

    /**
     * Each document's amounts are attributed through its root, which is the original document when
     * one is referenced. Evidence type and deductibility come from the latest review event on the
     * root, then the root's evidence record, then the document itself.
     */
    private suspend fun ledger(year: Int): Basis {
        val fields = JoytaxIncomeTaxCalculation.emptyInput(year)
        val evidence = JSONArray(); val unknown = mutableMapOf<String, BigInteger>(); val unreviewed = mutableMapOf<String, BigInteger>()
        // Sorting by id keeps the fingerprint array stable across runs.
        val documents = dao.exportDocuments("$year-01-01", "$year-12-31").filter { it.kind in DOCUMENT_KINDS }.sortedBy { it.id }
        for (summary in documents) {
            val document = requireNotNull(dao.documentById(summary.id)); val root = document.originalDocumentId ?: document.id
            // If the root has no evidence record, the document's own evidence record is used.
            val rootDocument = dao.documentById(root) ?: document; val rootEvidence = dao.evidenceForDocument(rootDocument.id) ?: dao.evidenceForDocument(document.id)
            val review = dao.latestEvidenceReviewEvent(root); val type = review?.evidenceType ?: rootEvidence?.evidenceType ?: document.evidenceType
            val deductibility = review?.deductibility ?: rootEvidence?.deductibility ?: Deductibility.UNREVIEWED
            // Reversals add with a negative sign, so an expense reversal of 10000 subtracts 10000
            // from the bucket its lines fall into.
            val sign = if (document.kind in REVERSALS) BigInteger.ONE.negate() else BigInteger.ONE; val revenue = document.kind == DocumentKind.SALE || document.kind == DocumentKind.SALE_REVERSAL
            // Months one to six go to the first half and the rest to the second; a July business
            // date gives "2nd".
            val period = if (LocalDate.parse(document.businessDate).monthValue <= 6) "1st" else "2nd"
            var gross = BigInteger.ZERO
            // A document without lines is treated as a single line carrying its whole gross amount
            val lines = dao.linesForDocument(document.id).ifEmpty { listOf(DocumentLineEntity("missing:${document.id}", document.id, grossAmount = document.grossAmount)) }
            for (line in lines) gross = gross.add(BigInteger.valueOf(line.grossAmount))
            // The whole calculation fails when a document's line amounts do not add up to its
            // gross amount.
            require(gross == BigInteger.valueOf(document.grossAmount)) { "거래의 세금 행 합계가 총액과 다릅니다." }
            val lineArray = JSONArray()
            for (line in lines.sortedBy { it.lineNo }) {
                line.requireValidTaxSplit(); val lineGross = BigInteger.valueOf(line.grossAmount)
                // Known categories contribute supply plus exempt, leaving VAT out. For example, a
                // taxable line with gross 11000, supply 10000 and VAT 1000 adds 10000, while an
                // UNKNOWN line adds its full 11000.
                val numerator = if (line.taxCategory == TaxCategory.UNKNOWN) lineGross else BigInteger.valueOf(line.supplyAmount ?: 0).add(BigInteger.valueOf(line.exemptAmount ?: 0))
                // Totals are kept per root with sign, so a sale and its full reversal net to zero
                // and are dropped when counting.
                if (line.taxCategory == TaxCategory.UNKNOWN) unknown[root] = (unknown[root] ?: BigInteger.ZERO).add(sign.multiply(lineGross))
                // Only expenses qualify: either the trimmed label is a payroll label, or the
                // document has a single total line whose root memo is a payroll label.
                val isPayrollExpense = !revenue && (line.label.trim() in PAYROLL_LABELS || (lines.size == 1 && line.label == "합계" && rootDocument.memo.trim() in PAYROLL_LABELS))
                // The checks run in order: revenue first, then payroll, then VAT-backed evidence
                // that is ELIGIBLE on a TAXABLE line. Everything else lands in purNonVat.
                val key = if (revenue) "revenue_$period" else if (isPayrollExpense) "laborCost" else if (type in VAT_EVIDENCE && deductibility == Deductibility.ELIGIBLE && line.taxCategory == TaxCategory.TAXABLE) "purVat_$period" else "purNonVat"
                // Amounts are stored as decimal strings, so each key must already exist in the
                // empty input as a number string, or getString throws.
                fields.put(key, BigInteger(fields.getString(key)).add(sign.multiply(numerator)).toString())
                // Unreviewed expenses are tallied at gross including VAT, per root and with sign.
                if (!revenue && deductibility == Deductibility.UNREVIEWED) unreviewed[root] = (unreviewed[root] ?: BigInteger.ZERO).add(sign.multiply(lineGross))
                lineArray.put(JSONObject().put("id", line.id).put("line_no", line.lineNo).put("label", line.label).put("gross", lineGross.toString())
                    .put("tax_category", line.taxCategory.name).put("supply", line.supplyAmount?.toString() ?: JSONObject.NULL).put("vat", line.vatAmount?.toString() ?: JSONObject.NULL)
                    .put("exempt", line.exemptAmount?.toString() ?: JSONObject.NULL).put("original_line_id", line.originalLineId ?: JSONObject.NULL))
            }
            // The per-document record feeds the fingerprint; it includes the review revision, so a
            // re-review changes the hash even when the amounts do not.
            evidence.put(JSONObject().put("id", document.id).put("kind", document.kind.name).put("date", document.businessDate).put("root", root).put("memo", rootDocument.memo)
                .put("lines", lineArray).put("evidence", type.name).put("deductibility", deductibility.name).put("review_revision", review?.revision ?: 0L))
        }
        // The yearly totals are derived from the two halves only after every document has been
        // added.
        fields.put("revenue", BigInteger(fields.getString("revenue_1st")).add(BigInteger(fields.getString("revenue_2nd"))).toString())
        fields.put("purVat", BigInteger(fields.getString("purVat_1st")).add(BigInteger(fields.getString("purVat_2nd"))).toString())
        // The counts are of roots with a non-zero net amount, not of documents or lines.
        val unknownValues = unknown.values.filter { it != BigInteger.ZERO }; val unreviewedValues = unreviewed.values.filter { it != BigInteger.ZERO }
        // hasRecords is true whenever any document matched, even if its amounts net to zero.
        return Basis(fields, evidence, unknownValues.size, unknownValues.fold(BigInteger.ZERO, BigInteger::add), unreviewedValues.size, unreviewedValues.fold(BigInteger.ZERO, BigInteger::add), documents.isNotEmpty())
    }

    /**
     * The Basis bundles the ledger-derived form fields, the fingerprint rows and the unknown and
     * unreviewed tallies returned by ledger.
     */
    private data class Basis(val fields: JSONObject, val fingerprint: JSONArray, val unknownCount: Int, val unknownGross: BigInteger, val unreviewedCount: Int, val unreviewedGross: BigInteger, val hasRecords: Boolean)

    companion object {
        const val SOURCE_URL = "https://dtizen.net/joytax/cal/income_tax.html"
        val LIMITATIONS = listOf("JoyTAX 원본 웹 계산기와 같은 계산 결과를 재현한 참고용 계산입니다. 2024·2025·2026년 선택에도 원본의 같은 세율표를 사용합니다.", "사업소득 결손 통산, 금융소득 종합과세, 배당 가산, 근로·연금·기타 소득공제, 세액공제·감면 등 개별 적용요건을 판정하지 않습니다.", "개인지방소득세는 원본처럼 기납부세액 차감 후 소득세의 10%로 계산합니다. 별도 지방세 공제·기납부세액은 반영하지 않습니다.", "장부 입력은 참고 초안입니다. 자산·재고·감가상각·불공제 부가세 비용과 필요경비 인정 여부는 직접 검토해야 합니다.", "저장은 계산 참고본만 보존하며 장부를 변경하거나 홈택스에 신고하지 않습니다.")
        private val DOCUMENT_KINDS = setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL")
        private val REVERSALS = setOf(DocumentKind.SALE_REVERSAL, DocumentKind.EXPENSE_REVERSAL)
        private val VAT_EVIDENCE = setOf(EvidenceType.TAX_INVOICE, EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT)
        private val PAYROLL_LABELS = setOf("인건비", "급여", "알바비", "일용직")

        /**
         * Only the five listed keys are accepted. The year must be 2024 to 2026, the note at most
         * 2000 characters, and an inner form year must match tax_year. There may be at most 20
         * warnings, each a string of at most 1000 characters, and warnings survive only in MANUAL
         * mode.
         */
        fun normalize(input: JSONObject): JSONObject {
            if (input.keys().asSequence().any { it !in setOf("tax_year", "mode", "form_fields", "note", "source_warnings") }) throw IllegalArgumentException("지원하지 않는 종합소득세 입력 항목입니다.")
            val year = input.getInt("tax_year"); if (year < 2024 || year >= 2027) throw IllegalArgumentException("귀속연도는 2024·2025·2026년을 선택해 주세요.")
            val mode = input.getString("mode"); if (mode !in setOf("MANUAL", "LEDGER", "SAMPLE")) throw IllegalArgumentException("계산 방식을 확인해 주세요.")
            val note = input.optString("note", ""); if (note.length > 2000) throw IllegalArgumentException("메모는 2,000자 이하로 입력해 주세요.")
            // Copying through text means putting the year does not modify the caller's form_fields
            // object.
            val fields = JSONObject(input.getJSONObject("form_fields").toString())
            if (fields.has("year") && fields.getInt("year") != year) throw IllegalArgumentException("입력과 귀속연도가 다릅니다.")
            fields.put("year", year); val canonical = JoytaxIncomeTaxCalculation.normalize(fields)
            val warnings = input.optJSONArray("source_warnings") ?: JSONArray()
            // optJSONArray gives null for a non-array value, which would silently become empty, so
            // the type is checked explicitly.
            if (input.has("source_warnings") && input.get("source_warnings") !is JSONArray) throw IllegalArgumentException("이전 장부 경고 형식이 올바르지 않습니다.")
            if (warnings.length() > 20) throw IllegalArgumentException("이전 장부 경고가 너무 많습니다.")
            repeat(warnings.length()) { if (warnings.get(it) !is String || warnings.getString(it).length > 1000) throw IllegalArgumentException("이전 장부 경고를 확인해 주세요.") }
            return JSONObject().put("tax_year", year).put("mode", mode).put("form_fields", canonical).put("note", note)
                .put("source_warnings", if (mode == "MANUAL") JSONArray(warnings.toString()) else JSONArray())
        }
        /**
         * Object keys are sorted and array order is kept. For example, {"b":1,"a":"x"} becomes
         * {"a":"x","b":1}, so equal content always serializes identically.
         */
        private fun canonical(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            is String -> JSONObject.quote(value); else -> value.toString()
        }
        /**
         * The digest is rendered as 64 lowercase hex characters over the UTF-8 bytes of the
         * canonical text.
         */
        private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
