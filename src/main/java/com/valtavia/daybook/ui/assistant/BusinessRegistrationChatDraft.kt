/*
 * Holds one extracted business-registration result beside the profile values it was compared with.
 * The `base*` fields and `expectedShopVersion` record that profile state. `rawValueJson` packs the
 * reviewed values into a JSON string.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONObject

/**
 * In `rawValueJson`, `org.json` drops a key whose value is null. So a null name, owner or
 * registration number is left out of the string rather than written as null. `conflictReview`
 * defaults to false, the same default the JSON reader uses.
 */
data class BusinessRegistrationChatDraft(
    val documentType: String,
    val businessName: String?,
    val ownerName: String?,
    val businessRegistrationNumber: String?,
    val businessType: String,
    val recognizedBusinessType: String?,
    val warnings: List<String>,
    val sourceSha256: String,
    val attachmentId: String,
    val expectedShopVersion: Long,
    val baseBusinessName: String,
    val baseOwnerName: String?,
    val baseBusinessRegistrationNumber: String?,
    val baseBusinessType: String,
    val preservedFields: List<String>,
    val confirmationReady: Boolean,
    val conflictReview: Boolean = false,
) {
    /**
     * The reviewed values that go into the shop profile, with the profile version they were
     * compared against (LedgerRepository.saveBusinessProfileExtraction reads these keys).
     */
    val rawValueJson: String
        get() = JSONObject()
            .put("business_name", businessName)
            .put("owner_name", ownerName)
            .put("business_registration_number", businessRegistrationNumber)
            .put("business_type", businessType)
            .put("expected_shop_version", expectedShopVersion)
            .toString()
}
