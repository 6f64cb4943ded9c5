package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.LedgerDao
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LocalPrivateStateDao
import com.valtavia.daybook.data.LocalPrivateStateEntity
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

// This file shows part 6 of 10 of the class LocalTaxApi. This part holds the
// tax form draft read and write, the income estimate, and the ledger-based
// income input. Members it uses from other parts:
//
// private val INCOME_SOURCES: List<String>
// private val INCOME_MISSING_CHECKLIST: List<String>
// private val INCOME_LIMITATIONS: List<String>
// private val INCOME_LEDGER_LIMITATIONS: List<String>
// private suspend fun requireSupportedShop(year: Int): Pair<Long, JSONObject>
// private fun incomeTax(base: Long): Pair<Long, Long>
// private fun parseMoney(value: String): Long
// private fun requireKeys(value: JSONObject, allowed: Set<String>, allowMissing: Boolean)
// private fun jsonArray(values: Iterable<Any?>): JSONArray
class LocalTaxApi internal constructor(
    private val db: LedgerDatabase,
    private val mayWrite: () -> Boolean,
    private val now: () -> Instant,
    private val businessToday: () -> LocalDate,
) {
    private val dao: LedgerDao = db.ledgerDao()
    private val state: LocalPrivateStateDao = db.localPrivateStateDao()

    /**
     * Returns {"draft": null} when the row is absent or holds the "null" marker.
     */
    private suspend fun taxFormDraft(key: String = "draft:tax_vat_form"): JSONObject {
        val row = state.value(key)
        return JSONObject().put(
            "draft",
            row?.valueJson?.takeIf { it != "null" }?.let(::JSONObject) ?: JSONObject.NULL,
        )
    }

    private suspend fun putTaxFormDraft(
        body: JSONObject,
        key: String = "draft:tax_vat_form",
    ): JSONObject = db.withTransaction {
        // The write permission is checked inside the transaction, so a rejected call stores
        // nothing.
        if (!mayWrite()) error("기기 사용권을 확인하세요.")
        requireKeys(body, setOf("draft"))
        val draft = body.get("draft")
        require(draft == JSONObject.NULL || draft is JSONObject) {
            "draft는 객체 또는 null이어야 합니다."
        }
        // A cleared draft is stored as the literal text "null", which taxFormDraft turns back into
        // JSON null.
        val value = if (draft == JSONObject.NULL) "null" else draft.toString()
        // The limit counts UTF-8 bytes, not characters: 128 * 1024 = 131072 bytes, and each Hangul
        // syllable takes 3 bytes.
        require(value.toByteArray(Charsets.UTF_8).size <= 128 * 1024) {
            "신고서 임시저장은 128 KiB 이하여야 합니다."
        }
        val current = state.value(key)
        state.put(
            LocalPrivateStateEntity(
                key,
                value,
                Math.addExact(current?.version ?: 0L, 1L),
            ),
        )
        // The reply is rebuilt from the stored text, so callers see exactly what was saved.
        JSONObject().put("draft", if (value == "null") JSONObject.NULL else JSONObject(value))
    }

    private suspend fun incomeEstimate(input: JSONObject): JSONObject {
        requireKeys(input, setOf("tax_year", "taxable_base", "taxable_base_confirmed"), allowMissing = true)
        val year = if (input.has("tax_year")) input.getInt("tax_year") else 2026
        requireSupportedShop(year)
        // A missing flag counts as false. The base must be present, non-null and explicitly
        // confirmed.
        val confirmed = input.optBoolean("taxable_base_confirmed", false)
        require(input.has("taxable_base") && !input.isNull("taxable_base") && confirmed) {
            "A user-confirmed taxable_base is required; the ledger does not supply it automatically."
        }
        val base = parseMoney(input.getString("taxable_base"))
        val (national, local) = incomeTax(base)
        return JSONObject()
            .put("tax_year", 2026)
            .put("taxable_base", base.toString())
            .put("national_income_tax", national.toString())
            .put("standard_local_income_tax_reference", local.toString())
            .put("national_ruleset", "KR-IIT-2026-BASE-RATE-V1")
            .put("local_ruleset", "KR-LIT-2026-STANDARD-RATE-V1")
            .put("local_status", "STANDARD_RATE_REFERENCE")
            .put("source_urls", jsonArray(INCOME_SOURCES))
            .put("data_as_of", now().toString())
            .put("missing_input_checklist", jsonArray(INCOME_MISSING_CHECKLIST))
            .put("limitations", jsonArray(INCOME_LIMITATIONS))
    }

    /**
     * The shop check and the ledger totals run in one transaction, so they read the same data.
     */
    private suspend fun incomeLedgerInput(year: Int): JSONObject = db.withTransaction {
        requireSupportedShop(year)
        val start = LocalDate.of(year, 1, 1)
        // The current year runs only up to the business date. Past years run to December 31.
        val end = minOf(businessToday(), LocalDate.of(year, 12, 31))
        val totals = incomeLedgerTotals(db, start.toString(), end.toString())
        JSONObject()
            .put("tax_year", year)
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("ledger_sales", totals.sales.toString())
            .put("ledger_expenses", totals.expenses.toString())
            .put("ledger_recorded_result", totals.recordedResult.toString())
            .put("income_reference_sales", totals.referenceSales.toString())
            .put("income_reference_expenses", totals.referenceExpenses.toString())
            .put("income_reference_result", totals.referenceResult.toString())
            .put("unknown_tax_count", totals.unknownCount)
            .put("unknown_tax_gross", totals.unknownGross.toString())
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", "LEDGER_REFERENCE_ONLY")
            .put("missing_input_checklist", jsonArray(INCOME_MISSING_CHECKLIST))
            .put("limitations", jsonArray(INCOME_LEDGER_LIMITATIONS))
    }

}
