/*
 * Parses a proposed assistant action from JSON into an authorization record plus an optional
 * summary. The action's id, type and status are read through from that authorization. Nested draft
 * payload objects become plain Kotlin maps.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.data.AssistantActionAuthorization
import com.valtavia.daybook.data.AssistantActionScope
import org.json.JSONArray
import org.json.JSONObject

data class AssistantProposedAction(
    val authorization: AssistantActionAuthorization,
    val summary: String?
) {
    /**
     * These getters read from the authorization on each call, so they always match it.
     */
    val actionId: String get() = authorization.actionId
    val type: String get() = authorization.actionType
    val status: String get() = authorization.status

    companion object {
        /**
         * Turns a JSON object into a map, recursing into nested objects. Arrays become lists of
         * their raw elements, so objects inside arrays stay JSONObject and JSON nulls there stay
         * JSONObject.NULL.
         */
        private fun parseObjectMap(obj: JSONObject): Map<String, Any?> =
            obj.keys().asSequence().associateWith { key ->
                when (val value = obj.get(key)) {
                    is JSONObject -> parseObjectMap(value)
                    is JSONArray -> (0 until value.length()).map { value.get(it) }
                    // JSON null at object level becomes Kotlin null in the map.
                    JSONObject.NULL -> null
                    else -> value
                }
            }

        /**
         * Each required key is read with a strict getter, so a missing key or a wrong type throws
         * JSONException.
         */
        fun parse(value: JSONObject): AssistantProposedAction {
            val scope = value.getJSONObject("scope")
            return AssistantProposedAction(
                authorization = AssistantActionAuthorization(
                    actionId = value.getString("action_id"),
                    requestId = value.getString("request_id"),
                    actionType = value.getString("type"),
                    scope = AssistantActionScope(
                        shopId = scope.getString("shop_id"),
                        userId = scope.getString("user_id"),
                        deviceId = scope.getString("device_id"),
                        chatId = scope.getString("chat_id")
                    ),
                    draftPayload = parseObjectMap(value.getJSONObject("draft_payload")),
                    expectedVersions = value.getJSONObject("expected_versions").keys()
                        .asSequence().associateWith { value.getJSONObject("expected_versions").getLong(it) },
                    writerEpoch = value.getLong("writer_epoch"),
                    datasetEpoch = value.getString("dataset_epoch"),
                    authEpoch = value.getString("auth_epoch"),
                    configurationVersion = value.getInt("configuration_version"),
                    createdAt = value.getString("created_at"),
                    expiresAt = value.getString("expires_at"),
                    canonicalPayloadHash = value.getString("canonical_payload_hash"),
                    missingFields = value.getJSONArray("missing_fields").let { items ->
                        (0 until items.length()).map(items::getString).toSet()
                    },
                    status = value.getString("status")
                ),
                summary = if (value.isNull("summary")) null else value.optString("summary").takeIf(String::isNotBlank)
            )
        }
    }
}
