/*
 * Parses the assistant service status from JSON and rejects values outside the accepted sets; a
 * blank or null room_label becomes null.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class AssistantStatus(
    val provider: String,
    val enabled: Boolean,
    val serviceMode: String,
    val configurationVersion: Int,
    val roomLabel: String?,
) {
    companion object {
        fun parse(value: JSONObject): AssistantStatus {
            val status = AssistantStatus(
                provider = value.getString("provider"),
                enabled = value.getBoolean("enabled"),
                serviceMode = value.getString("service_mode"),
                configurationVersion = value.getInt("configuration_version"),
                roomLabel = value.optString("room_label").takeIf { value.has("room_label") && !value.isNull("room_label") && it.isNotBlank() },
            )
            // The checks run after construction, so a missing key throws JSONException, while an
            // unknown provider, unknown mode or negative version throws IllegalArgumentException.
            require(status.provider in setOf("DETERMINISTIC", "TALKDOCU"))
            require(status.serviceMode in setOf("FREE_BETA", "ONEL_CREDITS"))
            require(status.configurationVersion >= 0)
            return status
        }
    }
}
