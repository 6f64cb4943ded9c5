/*
 * Holds ledger totals for one tax period, built from JSON by the companion's parse. Parse accepts
 * only objects whose status marks them as ledger reference data. The three trailing fields have
 * defaults so the class can be built directly, and parse fills them from optional keys.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class IncomeLedgerInput(
    val taxYear: Int,
    val periodStart: String,
    val periodEnd: String,
    val sales: Long,
    val expenses: Long,
    val recordedResult: Long,
    val dataAsOf: String,
    val ledgerCursor: String?,
    val checklist: List<String>,
    val limitations: List<String>,
    val referenceResult: Long = recordedResult,
    val unknownCount: Int = 0,
    val unknownGross: Long = 0,
) {
    companion object {
        fun parse(value: JSONObject): IncomeLedgerInput {
            // This runs before any field is read, so an object with another status throws
            // IllegalArgumentException even when the rest is well formed.
            require(value.getString("status") == "LEDGER_REFERENCE_ONLY")
            // When income_reference_result is absent, referenceResult falls back to
            // ledger_recorded_result, so the two are equal; the unknown count and gross default to
            // zero.
            return IncomeLedgerInput(
                taxYear = value.getInt("tax_year"),
                periodStart = value.getString("period_start"),
                periodEnd = value.getString("period_end"),
                sales = value.getString("ledger_sales").toLong(),
                expenses = value.getString("ledger_expenses").toLong(),
                recordedResult = value.getString("ledger_recorded_result").toLong(),
                dataAsOf = value.getString("data_as_of"),
                ledgerCursor = value.optString("ledger_cursor").takeIf {
                    // The cursor becomes null when the key is absent, holds JSON null, or is
                    // blank.
                    value.has("ledger_cursor") && !value.isNull("ledger_cursor") && it.isNotBlank()
                },
                checklist = value.parseStrings("missing_input_checklist"),
                limitations = value.parseStrings("limitations"),
                referenceResult = value
                    .optString(
                        "income_reference_result",
                        value.getString("ledger_recorded_result"),
                    )
                    .toLong(),
                unknownCount = value.optInt("unknown_tax_count", 0),
                unknownGross = value.optString("unknown_tax_gross", "0").toLong(),
            )
        }

        /** Reads the JSON array under [key] as a list of strings. */
        private fun JSONObject.parseStrings(key: String): List<String> {
            val array = getJSONArray(key)
            // A missing key or a non-array value throws JSONException, and an empty array gives an
            // empty list.
            return List(array.length()) { array.getString(it) }
        }
    }
}
