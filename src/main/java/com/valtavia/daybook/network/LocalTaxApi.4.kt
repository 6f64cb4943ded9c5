package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.LedgerDatabase
import java.math.BigInteger
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the VAT return form result from the ledger or from form fields supplied by the caller,
 * and reports how far the two agree.
 */
internal class LocalTaxApi(
    private val db: LedgerDatabase,
    private val now: () -> Instant
) {
    private companion object {
        private val VAT_FORM_MODES: Set<String>
        private val VAT_FORM_ALLOWED_INPUT_KEYS: Set<String>
        private val VAT_FORM_SOURCES: List<String>
        private val VAT_FORM_LIMITATIONS: List<String>
    }

    // Runs the form calculation inside a single database transaction.
    private suspend fun vatForm(input: JSONObject): JSONObject =
        db.withTransaction { vatFormCore(input) }

    /**
     * Called from vatForm so that every ledger read below happens inside one transaction.
     */
    private suspend fun vatFormCore(input: JSONObject): JSONObject {
        requireKeys(input, VAT_FORM_ALLOWED_INPUT_KEYS, allowMissing = true)
        val start = parseDate(requireString(input, "period_start"))
        val end = parseDate(requireString(input, "period_end"))
        // Both dates are inclusive, so a one-day period with start equal to end is accepted.
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        require(
            start.year == 2026 && end.year == 2026
        ) { "VAT form supports inclusive dates within 2026 only." }
        val mode = requireString(input, "mode")
        require(mode in VAT_FORM_MODES) { "신고서 계산 방식이 올바르지 않습니다." }
        val (taxProfileVersion, shopProfile) = taxScenarioProfile(mode)
        val basis = vatLedgerBasis(start, end)
        val inputNormalized = normalizeVatFormInputShape(input)
        if (mode == "LEDGER") {
            // In LEDGER mode, any form_fields from the caller are replaced by fields derived from
            // the ledger. Both entity fields are forced to "개인". The toString round trip puts a
            // copy into the input, so basis.formFields itself is never mutated.
            inputNormalized.put(
                "form_fields",
                JSONObject(basis.formFields.toString()).put("cardBizType", "개인").put("gEntity", "개인")
            )
        }
        val fields = inputNormalized.getJSONObject("form_fields")
        val calculation = JoytaxVatFormCalculation.compute(fields)
        val formOutput = BigInteger(calculation.getJSONObject("a9").getString("tax"))
        val inputTax = BigInteger(calculation.getJSONObject("b17").getString("tax"))

        // The form rounds tax row by row, so its totals can drift from the ledger totals. For
        // example, a form total of 10,001 against a ledger total of 10,000 gives a difference of
        // 1, which raises a warning.
        val outputTaxDiff = formOutput - BigInteger.valueOf(basis.outputVat)
        val inputTaxDiff = inputTax - BigInteger.valueOf(basis.eligibleInputVat)
        // Both flags are only ever true in LEDGER mode. A missing field or a non-integer string
        // throws rather than counting as zero.
        val cardSales = mode == "LEDGER" && BigInteger(fields.getString("cardIssueAmt")) != BigInteger.ZERO
        val electronicDeduction = mode == "LEDGER" &&
            (
                BigInteger(fields.getString("s1")) != BigInteger.ZERO ||
                    BigInteger(fields.getString("s5")) != BigInteger.ZERO
                )
        val warnings = JSONArray()
        if (mode == "LEDGER" && outputTaxDiff != BigInteger.ZERO) warnings.put("신고서 행별 반올림 매출세액과 장부에 확인된 매출세액이 ${outputTaxDiff}원 다릅니다. 원장과 증빙을 확인해 주세요.")
        if (mode == "LEDGER" && inputTaxDiff != BigInteger.ZERO) warnings.put("신고서 행별 반올림 공제매입세액과 장부에 확인된 공제매입세액이 ${inputTaxDiff}원 다릅니다. 원장과 증빙을 확인해 주세요.")
        if (mode == "LEDGER" && basis.formMappingUnresolvedCount > 0) warnings.put("신고서 세부 행을 자동 선택할 수 없는 확인 거래가 있습니다. 검토 항목에서 직접 분류해 주세요.")
        if (cardSales) warnings.put("신용카드매출전표 발행공제는 원본 계산기의 기본 전제(개인·대상 업종·직전 연도 공급가액 0원)로 계산했습니다. 자격 정보를 확인한 뒤 직접 입력에서 수정해 주세요.")
        if (electronicDeduction) warnings.put("전자세금계산서 발급세액 공제 자격 정보가 없어 장부 초안에는 공제를 적용하지 않았습니다.")
        // Any change to the ruleset name, the normalized input, the shop profile or the ledger
        // rows changes this fingerprint.
        val fp = sha256(
            canonical(
                JSONObject().put("ruleset", "JOYTAX-VAT-FORM-COMPAT-V1").put("normalized_input", JSONObject(inputNormalized.toString())).put("shop_profile", taxProfile(taxProfileVersion, shopProfile)).put("ledger", JSONArray(basis.fingerprintRows.toString()))
            )
        )
        // Only LEDGER mode can return INCOMPLETE. Every other mode is always REFERENCE_ONLY.
        val vatStatus = if (mode == "LEDGER" && (basis.unknownCount > 0 || basis.unreviewedCount > 0 || basis.formMappingUnresolvedCount > 0 || outputTaxDiff != BigInteger.ZERO || inputTaxDiff != BigInteger.ZERO || cardSales || electronicDeduction)) "INCOMPLETE" else "REFERENCE_ONLY"
        // LEDGER mode reports the ledger's own totals, not the form's rounded figures. The form
        // values still appear under form_result.
        val vatOutputTax = if (mode == "LEDGER") BigInteger.valueOf(basis.outputVat) else formOutput
        val vatInputTax = if (mode == "LEDGER") BigInteger.valueOf(basis.eligibleInputVat) else inputTax
        val creditCardIssueCredit = calculation.getString("c20")
        val preliminaryNotice = calculation.getString("t22")
        // Prepaid tax is t21 + t23 + t24, for example "100" + "200" + "0" = "300". t22 is reported
        // separately as preliminary_notice. BigInteger arithmetic means the sum cannot overflow.
        val prepaidTax = BigInteger(calculation.getString("t21")).add(BigInteger(calculation.getString("t23"))).add(BigInteger(calculation.getString("t24"))).toString()
        val additionalTax = calculation.getJSONObject("g77").getString("tax")
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("mode", mode)
            .put("form_layout", "JOYTAX_21")
            .put("form_fields", JSONObject(fields.toString()))
            .put("form_result", JSONObject(calculation.toString()))
            .put("confirmed_output_vat", vatOutputTax.toString())
            .put("confirmed_eligible_input_vat", vatInputTax.toString())
            .put("basic_difference", calculation.getString("net"))
            .put("sales_supply", calculation.getJSONObject("a9").getString("amt"))
            .put("purchase_supply", calculation.getJSONObject("b17").getString("amt"))
            .put("exempt_sales", calculation.getString("f81"))
            .put("adjusted_difference", calculation.getString("final"))
            .put("adjustments", JSONObject().put("tax_credit", creditCardIssueCredit).put("preliminary_notice", preliminaryNotice).put("prepaid_tax", prepaidTax).put("additional_tax", additionalTax))
            .put("note", inputNormalized.getString("note"))
            .put("calculation_fingerprint", fp)
            .put("normalized_input", JSONObject(inputNormalized.toString()))
            .put("shop_profile", taxProfile(taxProfileVersion, shopProfile))
            .put("review_items", JSONArray(basis.reviewItems.toString()))
            .put("unknown_count", basis.unknownCount)
            .put("unknown_gross_amount", basis.unknownGross.toString())
            .put("unreviewed_expense_count", basis.unreviewedCount)
            .put("unreviewed_expense_gross_amount", basis.unreviewedGross.toString())
            .put("form_mapping_unresolved_count", basis.formMappingUnresolvedCount)
            .put("form_mapping_unresolved_amount", basis.formMappingUnresolvedAmount.toString())
            .put("ledger_totals", JSONObject().put("confirmed_output_vat", basis.outputVat.toString()).put("confirmed_eligible_input_vat", basis.eligibleInputVat.toString()).put("sales_supply", basis.salesSupply.toString()).put("purchase_supply", basis.purchaseSupply.toString()).put("exempt_sales", basis.exemptSales.toString()).put("form_output_vat_difference", outputTaxDiff.toString()).put("form_eligible_input_vat_difference", inputTaxDiff.toString()))
            .put("calculation_warnings", warnings)
            .put("ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
            .put("form_ruleset", "JOYTAX-VAT-FORM-COMPAT-V1")
            .put("ledger_ruleset", "KR-VAT-2026-GENERAL-V1")
            .put("source_urls", jsonArray(VAT_FORM_SOURCES))
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", vatStatus)
            .put("limitations", jsonArray(VAT_FORM_LIMITATIONS))
    }

}
