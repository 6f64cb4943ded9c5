/*
 * Validates a user-entered recurring template and turns it into a canonical JSON request body.
 * toWire throws before building anything when a field is out of range or a date string does not
 * parse.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.sync.CanonicalJson
import java.time.LocalDate

private const val MAX_RECURRING_TEMPLATE_AMOUNT_WON = 999_999_999_999L
private const val MAX_RECURRING_TEMPLATE_NAME_LENGTH = 120
private const val MIN_RECURRING_TEMPLATE_MONTHLY_DAY = 1
private const val MAX_RECURRING_TEMPLATE_MONTHLY_DAY = 31
data class RecurringTemplateInput(
    val templateId: String? = null,
    val name: String,
    val amount: Long,
    val bucket: ExpenseBucket,
    val monthlyDay: Int,
    val startDate: String,
    val effectiveFromMonth: String? = null,
    val expectedVersion: Int = 0,
) {
    fun toWire(): String {
        // The name is checked and sent trimmed, so "  Rent " goes out as "Rent" and a name of only
        // spaces fails.
        require(name.trim().length in 1..MAX_RECURRING_TEMPLATE_NAME_LENGTH)
        require(amount in 1..MAX_RECURRING_TEMPLATE_AMOUNT_WON)
        require(monthlyDay in MIN_RECURRING_TEMPLATE_MONTHLY_DAY..MAX_RECURRING_TEMPLATE_MONTHLY_DAY)
        require(expectedVersion >= 0)
        LocalDate.parse(startDate)
        // effectiveFromMonth must parse as a full ISO local date, not a year-month alone. When it
        // is null, the check is skipped.
        effectiveFromMonth?.let { LocalDate.parse(it) }
        return CanonicalJson.obj(
            "template_id" to templateId,
            "name" to name.trim(),
            "amount" to amount.toString(),
            "expense_bucket" to bucket.name,
            // No category is sent with a recurring template.
            "category_id" to null,
            "monthly_day" to monthlyDay,
            "start_date" to startDate,
            "effective_from_month" to effectiveFromMonth,
            "expected_version" to expectedVersion,
        )
    }
}
