/*
 * Builds chat metadata from JSON, where a missing key or a wrong value type throws from the
 * getters. The result is then rejected unless the id is a canonical UUID and both counts are
 * non-negative.
 */
package com.valtavia.daybook.network

import java.util.UUID

import org.json.JSONObject

/** Assistant chat metadata. */
data class AssistantChatSummary(
    val id: String,
    val title: String,
    val createdAt: String,
    val updatedAt: String,
    val turnCount: Int,
    val configurationVersion: Int,
) {
    companion object {
        /** Parses chat metadata from JSON and validates it. */
        fun parse(value: JSONObject): AssistantChatSummary {
            val parsed = AssistantChatSummary(
                id = value.getString("id"),
                title = value.getString("title"),
                createdAt = value.getString("created_at"),
                updatedAt = value.getString("updated_at"),
                turnCount = value.getInt("turn_count"),
                configurationVersion = value.getInt("configuration_version"),
            )
            // The round trip rejects ids that UUID.fromString accepts but prints differently, such
            // as uppercase hex. A malformed id throws inside fromString itself.
            require(UUID.fromString(parsed.id).toString() == parsed.id)
            require(parsed.turnCount >= 0)
            require(parsed.configurationVersion >= 0)
            return parsed
        }
    }
}
