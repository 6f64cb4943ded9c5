/*
 * Turns a server JSON object into a RecurringTemplate. It rejects the object when a required key
 * is missing or mistyped, when the timezone field is not "Asia/Seoul", or when the version is not
 * positive.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.ExpenseBucket
import org.json.JSONObject

data class RecurringTemplate(
    val id: String,
    val name: String,
    val amount: Long,
    val bucket: ExpenseBucket,
    val monthlyDay: Int,
    val startDate: String,
    val nextDueDate: String?,
    val active: Boolean,
    val version: Int,
    val effectiveFromMonth: String,
) {
    companion object {
        fun parse(value: JSONObject): RecurringTemplate = RecurringTemplate(
            id = value.getString("id"),
            name = value.getString("name"),
            amount = money(value.getString("amount")),
            bucket = ExpenseBucket.valueOf(value.getString("expense_bucket")),
            monthlyDay = value.getInt("monthly_day"),
            startDate = value.getString("start_date"),
            nextDueDate = value.nullableString("next_due_date"),
            active = value.getBoolean("active"),
            version = value.getInt("version"),
            effectiveFromMonth = value.getString("effective_from_month"),
        ).also {
            require(value.getString("timezone") == "Asia/Seoul")
            require(it.version > 0)
        }
    }
}
