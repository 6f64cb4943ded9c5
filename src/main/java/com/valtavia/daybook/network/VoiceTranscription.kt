/*
 * Checks a decoded voice reply against the expected request id and the Korean language before
 * wrapping its trimmed text.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class VoiceTranscription(val text: String) {
    companion object {
        fun parse(value: JSONObject, requestId: String): VoiceTranscription {
            require(value.getString("request_id") == requestId) { "voice request identity mismatch" }
            require(value.getString("language") == "ko") { "voice language mismatch" }
            // Length is checked after trimming, so whitespace-only text fails; 1 to 2,000
            // characters pass.
            val text = value.getString("text").trim().also { text -> require(text.isNotEmpty() && text.length <= 2_000) { "invalid voice transcript length" } }
            return VoiceTranscription(text)
        }
    }
}
