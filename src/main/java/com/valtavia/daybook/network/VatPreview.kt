/*
 * Holds a VAT preview for one period, built from a JSON object by the companion parse function.
 * Amounts arrive as strings and become Long, while counts are read as ints. The built object is
 * then checked against a fixed status set and ruleset before it is returned.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class VatPreview(
    val periodStart: String,
    val periodEnd: String,
    val outputVat: Long,
    val eligibleInputVat: Long,
    val basicDifference: Long,
    val unknownCount: Int,
    val unknownGrossAmount: Long,
    val unreviewedExpenseCount: Int,
    val unreviewedExpenseGrossAmount: Long,
    val ruleset: String,
    val sources: List<String>,
    val dataAsOf: String,
    val ledgerCursor: String?,
    val status: String,
    val limitations: List<String>
) {
    companion object {
        /**
         * Throws on any missing required key or non-numeric amount string, because getString,
         * getInt and toLong fail instead of defaulting.
         */
        fun parse(value: JSONObject): VatPreview = VatPreview(
            periodStart = value.getString("period_start"),
            periodEnd = value.getString("period_end"),
            outputVat = value.getString("confirmed_output_vat").toLong(),
            eligibleInputVat = value.getString("confirmed_eligible_input_vat").toLong(),
            basicDifference = value.getString("basic_difference").toLong(),
            unknownCount = value.getInt("unknown_count"),
            unknownGrossAmount = value.getString("unknown_gross_amount").toLong(),
            unreviewedExpenseCount = value.getInt("unreviewed_expense_count"),
            unreviewedExpenseGrossAmount = value.getString("unreviewed_expense_gross_amount").toLong(),
            ruleset = value.getString("ruleset"),
            sources = value.getJSONArray("source_urls").strings(),
            dataAsOf = value.getString("data_as_of"),
            ledgerCursor = value.optString("ledger_cursor").takeUnless {
                // Yields null when the key is absent, holds JSON null, or is whitespace only, so a
                // blank cursor never reaches callers.
                !value.has("ledger_cursor") || value.isNull("ledger_cursor") || it.isBlank()
            },
            status = value.getString("status"),
            limitations = value.getJSONArray("limitations").strings()
        ).also {
            // require throws IllegalArgumentException, so any other status or ruleset rejects the
            // whole payload.
            require(it.status in setOf("INCOMPLETE", "REFERENCE_ONLY"))
            require(it.ruleset == "KR-VAT-2026-GENERAL-V1")
        }
    }
}
