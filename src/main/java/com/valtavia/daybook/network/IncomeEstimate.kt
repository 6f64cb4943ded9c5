/*
 * Holds a parsed income-tax estimate for one tax year. The companion's parse reads every field
 * from a JSON object, then rejects the result unless the year and the local status match fixed
 * values.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class IncomeEstimate(
    val taxYear: Int,
    val taxableBase: Long,
    val nationalIncomeTax: Long,
    val localIncomeTaxReference: Long,
    val nationalRuleset: String,
    val localRuleset: String,
    val sources: List<String>,
    val dataAsOf: String,
    val checklist: List<String>,
    val limitations: List<String>,
) {
    companion object {
        fun parse(value: JSONObject): IncomeEstimate {
            // Every key is required: getInt, getString and getJSONArray throw JSONException when a
            // key is missing, and toLong throws NumberFormatException when an amount string is not
            // a whole number.
            val estimate = IncomeEstimate(
                taxYear = value.getInt("tax_year"),
                taxableBase = value.getString("taxable_base").toLong(),
                nationalIncomeTax = value.getString("national_income_tax").toLong(),
                localIncomeTaxReference =
                    value.getString("standard_local_income_tax_reference").toLong(),
                nationalRuleset = value.getString("national_ruleset"),
                localRuleset = value.getString("local_ruleset"),
                sources = value.getJSONArray("source_urls").strings(),
                dataAsOf = value.getString("data_as_of"),
                checklist = value.getJSONArray("missing_input_checklist").strings(),
                limitations = value.getJSONArray("limitations").strings(),
            )
            // These checks run only after construction, so read errors surface first; a failed
            // check throws IllegalArgumentException.
            require(estimate.taxYear == 2026)
            require(value.getString("local_status") == "STANDARD_RATE_REFERENCE")
            return estimate
        }
    }
}
