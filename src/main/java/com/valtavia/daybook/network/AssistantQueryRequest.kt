/*
 * Holds an assistant question and its options, checks at construction that the fields agree with
 * each other, and serializes them into a JSON object string. A failed check throws
 * IllegalArgumentException, so every instance that exists has passed them. toWire then writes the
 * fields in one fixed order through CanonicalJson.
 */
package com.valtavia.daybook.network

import com.valtavia.daybook.sync.CanonicalJson
import java.util.UUID

data class AssistantQueryRequest(
    val question: String,
    val requestId: String = UUID.randomUUID().toString(),
    val history: List<AssistantHistoryItem> = emptyList(),
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val configurationVersion: Int? = null,
    val chatId: String? = null,
    val responseVersion: Int = 2,
    val presentationMode: AssistantPresentationMode = AssistantPresentationMode.CHAT,
    val voiceDirectRecording: Boolean = false,
) {
    init {
        // The length is measured after trimming, so a question of only whitespace fails. toWire
        // also sends the trimmed text.
        require(question.trim().length in 1..2_000)
        // Only lowercase canonical UUID text passes this check. A malformed string makes
        // fromString throw.
        require(UUID.fromString(requestId).toString() == requestId)
        require(history.size <= 12)
        require(history.sumOf { it.content.length } <= 16_000)
        configurationVersion?.let { require(it >= 0) }
        chatId?.let {
            require(UUID.fromString(it).toString() == it)
            // A chatId is allowed only with a configurationVersion and an empty history.
            require(configurationVersion != null && history.isEmpty())
        }
        require(responseVersion in 1..2)
        // Voice recording requires VOICE mode, response version 2 and a chatId. Through the chatId
        // check, it therefore also needs a configurationVersion and no history.
        require(
            !voiceDirectRecording ||
                (presentationMode == AssistantPresentationMode.VOICE && responseVersion == 2 && chatId != null),
        )
    }

    fun toWire(): String {
        val body = CanonicalJson.objRaw(
            "question" to CanonicalJson.value(question.trim()),
            "period_start" to CanonicalJson.value(periodStart),
            "period_end" to CanonicalJson.value(periodEnd),
            "conversation_id" to "null",
            "request_id" to CanonicalJson.value(requestId),
            "history" to history.joinToString(prefix = "[", postfix = "]") {
                CanonicalJson.obj("role" to it.role, "content" to it.content)
            },
            "configuration_version" to CanonicalJson.value(configurationVersion),
            "chat_id" to CanonicalJson.value(chatId),
            "response_version" to responseVersion.toString(),
            "presentation_mode" to CanonicalJson.value(presentationMode.name),
        )
        // When the flag is false, the field is left out entirely rather than sent as false.
        return if (!voiceDirectRecording) {
            body
        } else {
            // Replace the closing brace to append the extra field to the object
            body.dropLast(1) + ",\"voice_direct_recording\":true}"
        }
    }
}
