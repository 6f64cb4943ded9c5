/*
 * Converts business-registration chat records, their messages and their drafts to `org.json`
 * objects, reads a draft back from JSON, and cleans single fields taken from a JSON object. A
 * record's JSON nests each message and its draft, so a saved record carries the whole conversation
 * and the pending result. `toBusinessDraft` reads the keys that the draft's `toJson` writes. Of
 * those keys, only `conflict_review` may be missing. Each other required key makes the `get*` call
 * throw a `JSONException` when it is absent.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONArray
import org.json.JSONObject

/**
 * The allowed business type codes. Lookups in this set are exact, case-sensitive string matches.
 */
internal val BUSINESS_TYPES = setOf(
    "UNKNOWN", "INDIVIDUAL_GENERAL", "INDIVIDUAL_SIMPLIFIED", "INDIVIDUAL_EXEMPT", "CORPORATION", "OTHER",
)

/**
 * Writes a fixed `schema_version` of 1 and stores `status` by its enum name. Messages keep their
 * list order inside the array.
 */
internal fun BusinessRegistrationChatRecord.toJson() = JSONObject()
    .put("schema_version", 1)
    .put("id", id)
    .put("chat_id", chatId)
    .put("attachment_id", attachmentId)
    .put("sha256", sha256)
    .put("instruction", instruction)
    .put("status", status.name)
    .put("messages", JSONArray().also { array -> messages.forEach { array.put(it.toBusinessJson()) } })
    .putNullable("draft", draft?.toJson())
    .putNullable("mutation_id", mutationId)
    .put("created_at", createdAt)
    .putNullable("error", error)

/**
 * Writes only the `id`, `role`, `text` and `created_at` of a message.
 */
private fun ReceiptChatMessage.toBusinessJson() = JSONObject()
    .put("id", id)
    .put("role", role)
    .put("text", text)
    .put("created_at", createdAt)

private fun BusinessRegistrationChatDraft.toJson() = JSONObject()
    .put("document_type", documentType)
    .putNullable("business_name", businessName)
    .putNullable("owner_name", ownerName)
    .putNullable("business_registration_number", businessRegistrationNumber)
    .put("business_type", businessType)
    .putNullable("recognized_business_type", recognizedBusinessType)
    .put("warnings", JSONArray(warnings))
    .put("source_sha256", sourceSha256)
    .put("attachment_id", attachmentId)
    .put("expected_shop_version", expectedShopVersion)
    .put("base_business_name", baseBusinessName)
    .putNullable("base_owner_name", baseOwnerName)
    .putNullable("base_business_registration_number", baseBusinessRegistrationNumber)
    .put("base_business_type", baseBusinessType)
    .put("preserved_fields", JSONArray(preservedFields))
    .put("confirmation_ready", confirmationReady)
    .put("conflict_review", conflictReview)

/**
 * Reads `conflict_review` with a default of false, so JSON saved without that key still loads.
 * Every other non-nullable field must be present.
 */
internal fun JSONObject.toBusinessDraft() = BusinessRegistrationChatDraft(
    documentType = getString("document_type"),
    businessName = nullableString("business_name"),
    ownerName = nullableString("owner_name"),
    businessRegistrationNumber = nullableString("business_registration_number"),
    businessType = getString("business_type"),
    recognizedBusinessType = nullableString("recognized_business_type"),
    warnings = getJSONArray("warnings").toStringList(),
    sourceSha256 = getString("source_sha256"),
    attachmentId = getString("attachment_id"),
    expectedShopVersion = getLong("expected_shop_version"),
    baseBusinessName = getString("base_business_name"),
    baseOwnerName = nullableString("base_owner_name"),
    baseBusinessRegistrationNumber = nullableString("base_business_registration_number"),
    baseBusinessType = getString("base_business_type"),
    preservedFields = getJSONArray("preserved_fields").toStringList(),
    confirmationReady = getBoolean("confirmation_ready"),
    conflictReview = optBoolean("conflict_review", false),
)

/**
 * Returns null when the key is missing or holds JSON null. It trims before truncating, so "  abcd
 * " with max 3 gives "abc". It also returns null when only whitespace remains.
 */
internal fun JSONObject.optionalText(key: String, max: Int) = if (has(key) && !isNull(key)) {
    getString(key).trim().take(max).takeIf { it.isNotEmpty() }
} else null

// Keeps only the digits and accepts exactly ten of them.
internal fun JSONObject.optionalNumber(key: String) =
    optionalText(key, 32)?.filter(Char::isDigit)?.takeIf { it.length == 10 }

/**
 * Builds the list by index, so it keeps the array's order.
 */
private fun JSONArray.toStringList() = List(length()) { getString(it) }
/**
 * Wraps text as a message with the "assistant" role and leaves every other field at its default.
 */
internal fun reply(text: String) = ReceiptChatMessage(role = "assistant", text = text)
