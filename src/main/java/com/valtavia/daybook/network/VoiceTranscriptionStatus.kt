/*
 * Holds the availability flag; parse throws JSONException when "available" is missing or not
 * boolean-like.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class VoiceTranscriptionStatus(val available: Boolean) {
    companion object {
        fun parse(value: JSONObject): VoiceTranscriptionStatus = VoiceTranscriptionStatus(
            available = value.getBoolean("available"),
        )
    }
}
