/*
 * Holds a tax form's period bounds and note as strings, with a half-year default in 2026 and a
 * JSON reader that falls back per key.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.currentBusinessDate
import java.time.LocalDate
import org.json.JSONObject

data class TaxFormFields(
    val periodStart: String,
    val periodEnd: String,
    val note: String = "",
) {
    companion object {
        fun defaults(today: LocalDate = currentBusinessDate()): TaxFormFields {
            // Any date before 2026, or January to June 2026, picks the first half. For example,
            // 2027-03-01 picks July to December 2026.
            val firstHalf = today.year < 2026 || (today.year == 2026 && today.monthValue <= 6)
            return TaxFormFields(
                periodStart = if (firstHalf) "2026-01-01" else "2026-07-01",
                periodEnd = if (firstHalf) "2026-06-30" else "2026-12-31",
                note = "",
            )
        }

        /**
         * Each missing key keeps the fallback's value, so an empty object returns the fallback
         * unchanged.
         */
        fun fromJson(value: JSONObject, fallback: TaxFormFields = defaults()): TaxFormFields =
            TaxFormFields(
                periodStart = value.optString("period_start", fallback.periodStart),
                periodEnd = value.optString("period_end", fallback.periodEnd),
                note = value.optString("note", fallback.note),
            )
    }
}
