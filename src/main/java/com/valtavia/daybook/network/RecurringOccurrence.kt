/*
 * Turns a response object's "occurrences" array into RecurringOccurrence values, in array order.
 * Amounts are converted through money and buckets through ExpenseBucket.valueOf. Each entry is
 * checked as soon as it is built, so a bad state or version rejects the whole list.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.ExpenseBucket
import org.json.JSONObject

data class RecurringOccurrence(
    val templateId: String,
    val date: String,
    val templateVersion: Int,
    val name: String,
    val plannedAmount: Long,
    val bucket: ExpenseBucket,
    val state: String,
    val documentId: String?,
) {
    companion object {
        fun parseList(value: JSONObject): List<RecurringOccurrence> {
            val array = value.getJSONArray("occurrences")
            // Any missing key, or a bucket name that ExpenseBucket does not declare, throws and
            // discards the entries already built.
            return List(array.length()) { index ->
                array.getJSONObject(index).run {
                    RecurringOccurrence(
                        templateId = getString("template_id"),
                        date = getString("occurrence_date"),
                        templateVersion = getInt("template_version"),
                        name = getString("name"),
                        plannedAmount = money(getString("planned_amount")),
                        bucket = ExpenseBucket.valueOf(getString("expense_bucket")),
                        state = getString("state"),
                        documentId = nullableString("expense_document_id"),
                    )
                }.also {
                    // Only these two states are accepted. require throws IllegalArgumentException
                    // otherwise, and a template version of 0 or below fails the same way.
                    require(it.state in setOf("PLANNED", "RECORDED"))
                    require(it.templateVersion > 0)
                }
            }
        }
    }
}
