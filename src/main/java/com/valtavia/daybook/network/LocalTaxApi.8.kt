package com.valtavia.daybook.network

import com.valtavia.daybook.data.LocalPrivateStateDao
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 8 of 10 of the LocalTaxApi class. It holds the tax snapshot,
// shop profile, VAT form input normalisation, income tax input and snapshot ordering code.
// Members declared in other parts that this part uses:
//   private fun parseSignedLong(value: String): Long
//   private fun parseDate(value: String): LocalDate
//   private fun canonicalUuid(value: String): String
//   private fun requireKeys(value: JSONObject, allowed: Set<String>, allowMissing: Boolean) (allowMissing has a default value)
//   private fun requireString(value: JSONObject, key: String): String
//   private fun JSONObject.optNullableString(key: String): String?
//   private fun jsonArray(values: Iterable<Any>): JSONArray
class LocalTaxApi(
    private val state: LocalPrivateStateDao,
) {
    /**
     * These are lateinit, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var VAT_FORM_MODES: Set<String>
        private lateinit var VAT_FORM_LEGACY_KEYS: Set<String>
        private lateinit var VAT_FORM_ALLOWED_INPUT_KEYS: Set<String>

        private lateinit var INCOME_BRACKETS: List<Triple<Long, Long, Int>>
    }

    /**
     * canonicalUuid only validates here. The match still compares the raw id with the stored one.
     */
    private suspend fun snapshot(id: String): JSONObject {
        canonicalUuid(id)
        val archive = snapshotArchive()
        val found = (0 until archive.length()).asSequence().map { archive.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
            ?: throw IllegalStateException("The tax snapshot does not exist in this shop.")
        // Returns a parsed copy so callers cannot mutate the archive's object.
        return JSONObject(found.toString())
    }

    private suspend fun requireSupportedShop(year: Int): Pair<Long, JSONObject> {
        require(year == 2026) { "Only the 2026 reference ruleset is supported." }
        val entity = state.value("shop-profile") ?: throw IllegalArgumentException("기기 장부 이관을 먼저 완료하세요.")
        val value = JSONObject(entity.valueJson)
        require(value.getString("business_type") == "INDIVIDUAL_GENERAL") {
            "This reference ruleset supports only INDIVIDUAL_GENERAL."
        }
        // A version stored inside the profile JSON overrides the entity version.
        return (if (value.has("version")) value.getLong("version") else entity.version) to value
    }

    /**
     * Only LEDGER demands a supported shop. Other modes accept a missing profile, with placeholder
     * version 0 and business_type UNKNOWN.
     */
    private suspend fun taxScenarioProfile(mode: String): Pair<Long, JSONObject> {
        if (mode == "LEDGER") return requireSupportedShop(2026)
        val entity = state.value("shop-profile")
            ?: return 0L to JSONObject()
                .put("business_type", "UNKNOWN")
                .put("ledger_start_date", JSONObject.NULL)
                .put("version", 0L)
        val value = JSONObject(entity.valueJson)
        val version = if (value.has("version")) value.getLong("version") else entity.version
        if (!value.has("business_type")) value.put("business_type", "UNKNOWN")
        if (!value.has("version")) value.put("version", version)
        return version to value
    }


    private fun normalizeVatInput(input: JSONObject): JSONObject {
        requireKeys(input, setOf("period_start", "period_end"))
        return JSONObject()
            .put("period_start", input.getString("period_start"))
            .put("period_end", input.getString("period_end"))
    }

    private fun normalizeVatFormInputShape(input: JSONObject): JSONObject {
        requireKeys(input, VAT_FORM_ALLOWED_INPUT_KEYS, true)
        val start = parseDate(requireString(input, "period_start"))
        val end = parseDate(requireString(input, "period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        require(start.year == 2026 && end.year == 2026) { "VAT form supports inclusive dates within 2026 only." }
        val mode = requireString(input, "mode")
        require(mode in VAT_FORM_MODES) { "신고서 계산 방식이 올바르지 않습니다." }
        val note = requireString(input, "note")
        require(note.length <= 4_000) { "메모가 너무 깁니다." }
        val form = if (input.has("form_layout")) requireString(input, "form_layout") else "JOYTAX_21"
        require(form == "JOYTAX_21") { "지원하지 않는 신고서 레이아웃입니다." }
        // Precedence: explicit form_fields, then a complete set of legacy keys, then the built-in
        // sample for SAMPLE mode. Anything else is rejected.
        val fields = when {
            input.has("form_fields") && !input.isNull("form_fields") -> {
                require(input.get("form_fields") is JSONObject) { "form_fields must be an object." }
                JoytaxVatFormCalculation.normalize(input.getJSONObject("form_fields"))
            }
            VAT_FORM_LEGACY_KEYS.all { input.has(it) } -> legacyVatFormFields(input, mode)
            mode == "SAMPLE" -> JoytaxVatFormCalculation.sampleInput()
            else -> throw IllegalArgumentException("form_fields가 필요합니다.")
        }
        // The result is rebuilt from validated values only, with dates re-serialised from
        // LocalDate.
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("mode", mode)
            .put("form_layout", form)
            .put("form_fields", fields)
            .put("note", note)
    }

    private fun parseLegacyAmount(mode: String, input: JSONObject, key: String): Long =
        if (mode == "LEDGER") parseSignedLong(requireString(input, key)) else VatFormCalculation.parseSigned(requireString(input, key))

    private fun legacyVatFormFields(input: JSONObject, mode: String): JSONObject {
        val outputVat = parseLegacyAmount(mode, input, "output_vat")
        val eligibleInput = parseLegacyAmount(mode, input, "eligible_input_vat")
        val salesSupply = parseLegacyAmount(mode, input, "sales_supply")
        val purchaseSupply = parseLegacyAmount(mode, input, "purchase_supply")
        val exempt = parseLegacyAmount(mode, input, "exempt_sales")
        val credit = VatFormCalculation.parseUnsigned(requireString(input, "tax_credit"))
        val notice = VatFormCalculation.parseUnsigned(requireString(input, "preliminary_notice"))
        val prepaid = VatFormCalculation.parseUnsigned(requireString(input, "prepaid_tax"))
        val additional = VatFormCalculation.parseUnsigned(requireString(input, "additional_tax"))
        return JoytaxVatFormCalculation.emptyInput()
            .put("s5", salesSupply.toString())
            .put("badDebt", outputVat.toString())
            .put("p10amt", purchaseSupply.toString())
            .put("p10tax", eligibleInput.toString())
            .put("f78", exempt.toString())
            .put("c57", credit.toString())
            .put("t22", notice.toString())
            .put("t21", prepaid.toString())
            .put("g76tax", additional.toString())
    }

    private fun normalizeIncomeInput(input: JSONObject): JSONObject {
        // Missing keys get defaults: tax_year 2026, taxable_base null, confirmed false.
        requireKeys(input, setOf("tax_year", "taxable_base", "taxable_base_confirmed"), true)
        return JSONObject()
            .put("tax_year", if (input.has("tax_year")) input.getInt("tax_year") else 2026)
            .put(
                "taxable_base",
                if (input.has("taxable_base") && !input.isNull("taxable_base")) input.getString("taxable_base")
                else JSONObject.NULL,
            )
            .put("taxable_base_confirmed", input.optBoolean("taxable_base_confirmed", false))
    }

    private fun taxProfile(version: Long, profile: JSONObject): JSONObject =
        JSONObject()
            .put("business_type", profile.optString("business_type", "UNKNOWN"))
            .put("version", version)
            .put("ledger_start_date", profile.optNullableString("ledger_start_date") ?: JSONObject.NULL)

    private suspend fun snapshotArchive(): JSONArray =
        state.value("archive:tax_snapshots")?.valueJson?.let(::JSONArray) ?: JSONArray()

    /**
     * VAT_FORM may revise VAT_PREVIEW, but not the reverse. Other kinds must match exactly.
     */
    private fun parentKindAllowed(parentKind: String, childKind: String): Boolean =
        parentKind == childKind || (parentKind == "VAT_PREVIEW" && childKind == "VAT_FORM")

    /**
     * The new revision is one above the highest revision anywhere in the parent's chain, not just
     * the parent's. A row without "revision" counts as 1. On duplicate ids, the later row wins in
     * byId.
     */
    private fun nextRevision(rows: JSONArray, parent: JSONObject?): Int {
        if (parent == null) return 1
        val byId = (0 until rows.length()).map { rows.getJSONObject(it) }.associateBy { it.getString("id") }
        val rootId = rootOf(byId, parent)
        return byId.values.filter { rootOf(byId, it) == rootId }.maxOfOrNull { it.optInt("revision", 1) }.let {
            Math.addExact(it ?: 0, 1)
        }
    }

    /**
     * Walks parent links up to the root. A parent id missing from map ends the walk at the current
     * row. A revisit means a cycle and throws.
     */
    private fun rootOf(map: Map<String, JSONObject>, start: JSONObject): String {
        val seen = linkedSetOf<String>()
        var current = start
        while (seen.add(current.getString("id"))) {
            val parentId = current.optNullableString("parent_snapshot_id") ?: return current.getString("id")
            current = map[parentId] ?: return current.getString("id")
        }
        throw IllegalArgumentException("The snapshot revision chain is invalid.")
    }

    /**
     * Newest first, comparing created_at as strings. Ties fall back to descending id so the order
     * is stable.
     */
    private fun sortedSnapshots(rows: JSONArray): JSONArray {
        val items = (0 until rows.length()).map { rows.getJSONObject(it) }
        return jsonArray(
            items.sortedWith(
                compareByDescending<JSONObject> { it.optString("created_at") }.thenByDescending { it.getString("id") },
            ),
        )
    }

    /**
     * Brackets are tried in list order, and the first one whose threshold is below base wins. A
     * zero-threshold entry is never skipped, so it catches every remaining base. Both results
     * truncate per term. For an entry (14_000_000, 840_000, 15) and base 20_000_000: numerator
     * 90_000_000, tax 840_000 + 900_000 = 1_740_000, second value 84_000 + 90_000 = 174_000.
     * Overflow throws ArithmeticException.
     */
    private fun incomeTax(base: Long): Pair<Long, Long> {
        for ((threshold, cumulative, ratePercent) in INCOME_BRACKETS) {
            if (base <= threshold && threshold != 0L) continue
            val numerator = Math.multiplyExact(Math.subtractExact(base, threshold), ratePercent.toLong())
            return Math.addExact(cumulative, numerator / 100L) to
                Math.addExact(cumulative / 10L, numerator / 1_000L)
        }
        // Reached only when no entry has a zero threshold and base is at or below every threshold.
        error("unreachable")
    }
}
