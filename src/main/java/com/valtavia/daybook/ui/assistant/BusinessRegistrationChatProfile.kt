/*
 * Builds a validated shop profile from a JSON object. Each check throws before any object is
 * created: `require` rejects a non-positive version, an empty or over-long trimmed name, or an
 * unlisted business type, and `LocalDate.parse` rejects a malformed start date.
 */
package com.valtavia.daybook.ui.assistant

import java.time.LocalDate

import org.json.JSONObject

data class BusinessRegistrationChatProfile(
    val name: String,
    val ownerName: String?,
    val businessRegistrationNumber: String?,
    val businessType: String,
    val ledgerStartDate: String,
    val version: Long
) {
    companion object {
        /**
         * When the caller omits `version` and the JSON has no numeric `version`, the default is
         * `Long.MIN_VALUE`, so the check below rejects it; a version the caller passes takes
         * precedence over the JSON field.
         */
        fun parse(value: JSONObject, version: Long = value.optLong("version", Long.MIN_VALUE)): BusinessRegistrationChatProfile {
            require(version > 0L) { "매장 정보를 다시 불러온 뒤 등록해 주세요." }
            val name = value.getString("name").trim()
            val businessType = value.optString("business_type", "UNKNOWN")
            val ledgerStartDate = value.getString("ledger_start_date")
            // The length is measured after trimming, so a name of only spaces becomes empty and
            // fails.
            require(name.length in 1..120)
            require(businessType in BUSINESS_TYPES)
            // Validates the date format only; the original string is kept.
            LocalDate.parse(ledgerStartDate)
            return BusinessRegistrationChatProfile(
                name,
                value.optionalText("owner_name", 120),
                value.optionalNumber("business_registration_number"),
                businessType,
                ledgerStartDate,
                version
            )
        }
    }
}
