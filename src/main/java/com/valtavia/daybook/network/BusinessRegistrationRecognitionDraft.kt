/*
 * Turns a recognition response JSON object into a draft of business registration fields, keeping
 * only values that pass shape checks. Each field is read on its own through the text helpers, so
 * one bad field becomes null or a fallback without failing the whole parse.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class BusinessRegistrationRecognitionDraft(
    val documentType: String,
    val businessName: String?,
    val ownerName: String?,
    val businessRegistrationNumber: String?,
    val businessType: String?,
    val warnings: List<String>,
) {
    companion object {
        fun parse(value: JSONObject): BusinessRegistrationRecognitionDraft {
            val documentTypes = setOf(
                "BUSINESS_REGISTRATION_CERTIFICATE",
                "OTHER",
                "UNKNOWN",
            )
            val businessTypes = setOf(
                "INDIVIDUAL_GENERAL",
                "INDIVIDUAL_SIMPLIFIED",
                "INDIVIDUAL_EXEMPT",
                "CORPORATION",
                "OTHER",
            )
            // A hyphenated value such as "123-45-67890" is cut to ten characters, fails the
            // digits-only pattern and becomes null.
            val number = value.optionalText("business_registration_number", 10)
                ?.takeIf { it.matches(Regex("[0-9]{10}")) }
            return BusinessRegistrationRecognitionDraft(
                documentType = value.optString("document_type")
                    .takeIf(documentTypes::contains) ?: "UNKNOWN",
                businessName = value.optionalText("business_name", 120),
                ownerName = value.optionalText("owner_name", 120),
                businessRegistrationNumber = number,
                businessType = value.optionalText("business_type", 32)
                    ?.takeIf(businessTypes::contains),
                warnings = value.optJSONArray("warnings").strings(8),
            )
        }
    }
}
