/*
 * Pulls typed values out of server JSON replies, throwing JSONException or
 * IllegalArgumentException when a required field or the reply's shape is wrong.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

/** Pure JSON extraction helpers. */
internal object ApiResponseParser {
    /**
     * Gives null when the key is missing, holds JSON null, or maps to a blank string.
     */
    fun nullableString(value: JSONObject, key: String): String? =
        value.takeIf { it.has(key) && !it.isNull(key) }?.getString(key)?.takeIf(String::isNotBlank)

    /**
     * Treats blank text and the literal text "null" as no cursor.
     */
    fun normalizeCursor(value: String?): String? = value?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * mutation_id and status are required and throw when absent; version and commit_cursor are
     * optional. The whole object is kept as responseJson.
     */
    fun pushResult(value: JSONObject): PushResult = PushResult(
        mutationId = value.getString("mutation_id"),
        status = value.getString("status"),
        responseJson = value.toString(),
        entityVersion = value.takeIf { it.has("version") && !it.isNull("version") }?.getLong("version"),
        commitCursor = value.takeIf { it.has("commit_cursor") && !it.isNull("commit_cursor") }?.getString("commit_cursor"),
    )

    fun mutationReceipts(
        response: JSONObject,
        requestedIds: List<String>,
    ): MutationReceiptLookup {
        // Requested IDs must be non-empty and distinct. Together with the size check and the
        // per-item add below, this means every requested ID must come back exactly once.
        require(requestedIds.isNotEmpty() && requestedIds.size == requestedIds.toSet().size) {
            "invalid requested receipt IDs"
        }
        val results = response.getJSONArray("results")
        require(results.length() == requestedIds.size) { "receipt response size mismatch" }
        val requested = requestedIds.toSet()
        val returned = mutableSetOf<String>()
        var applied = 0
        var notFound = 0
        for (index in 0 until results.length()) {
            val item = results.getJSONObject(index)
            val id = item.getString("mutation_id")
            require(id in requested && returned.add(id)) { "receipt response IDs mismatch" }
            // Only APPLIED and NOT_FOUND are accepted. For requested IDs a and b answered APPLIED
            // and NOT_FOUND, the result holds counts 1 and 1.
            when (item.getString("status")) {
                "APPLIED" -> applied += 1
                "NOT_FOUND" -> notFound += 1
                else -> throw IllegalArgumentException("receipt response status mismatch")
            }
        }
        require(returned == requested) { "receipt response IDs mismatch" }
        return MutationReceiptLookup(applied, notFound)
    }
}
