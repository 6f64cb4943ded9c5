/*
 * Decodes a server-sent event stream for one assistant query, one text line at a time, checking
 * each frame against the request and returning typed events. Event and data lines build up in
 * fields until an empty line closes the frame, which is parsed as JSON and must carry the request
 * id and one configuration version. Sources must come once, before any delta text, and the done
 * frame must repeat exactly what was streamed. After done, completed holds the final JSON and any
 * further line fails.
 */
package com.valtavia.daybook.network

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

class AssistantStreamDecoder(private val request: AssistantQueryRequest) {
    private val data = StringBuilder()
    private var event: String? = null
    private var sources: List<AssistantSource>? = null
    private val answer = StringBuilder()
    private var revision: Int? = null
    private var wireBytes = 0L
    var completed: JSONObject? = null
        private set

    fun line(line: String): AssistantStreamEvent? {
        if (completed != null) throw IOException("assistant stream continues after completion")
        // Counts UTF-8 bytes plus one for the removed newline, so a 10-byte line adds 11 toward
        // the 6 MiB limit on the whole stream.
        wireBytes += line.toByteArray().size + 1L
        if (wireBytes > 6L * 1024 * 1024 || line.length > 3 * 1024 * 1024) throw IOException("assistant stream too large")
        // An empty line ends the current server-sent event frame.
        if (line.isEmpty()) {
            // Blank lines with nothing pending are ignored, but a frame that named an event and
            // sent no data is rejected.
            if (data.isEmpty()) {
                if (event != null) throw IOException("assistant frame has no data")
                return null
            }
            val message = try { JSONObject(data.toString()) } catch (e: Exception) { throw IOException("invalid assistant frame") }
            val activeEvent = event ?: throw IOException("assistant event missing")
            // The buffers are cleared before the checks below, so the next frame starts empty.
            event = null
            data.clear()
            if (message.optString("request_id") != request.requestId) throw IOException("assistant stream request mismatch")
            if (activeEvent == "error") {
                // Codes that are not 1 to 80 uppercase letters, digits or underscores fall back to
                // a generic code, and statuses outside 400 to 599 become 502.
                val code = message.optString("code").takeIf { Regex("[A-Z0-9_]{1,80}").matches(it) } ?: "ASSISTANT_UPSTREAM_ERROR"
                val status = message.optInt("status", 502).takeIf { it in 400..599 } ?: 502
                throw ApiException(status, code, null, "assistant stream interrupted")
            }
            // Every frame must carry the same configuration version, matching the request's when it has one.
            val resourceRevision = message.optInt("configuration_version", -1).takeIf { it >= 0 }
            if (resourceRevision == null ||
                (request.configurationVersion != null && resourceRevision != request.configurationVersion) ||
                revision != null && revision != resourceRevision
            ) throw IOException("assistant stream configuration mismatch")
            // The first frame fixes the version: frames carrying 3 and then 4 fail on the second.
            revision = resourceRevision
            return when (activeEvent) {
                "status" -> {
                    val phase = message.getString("phase")
                    if (phase !in setOf("preparing", "searching", "answering")) throw IOException("unknown assistant phase")
                    AssistantStreamEvent.Status(phase)
                }
                "sources" -> {
                    // Sources are accepted only once and only before any answer text.
                    if (sources != null || answer.isNotEmpty()) throw IOException("assistant sources out of order")
                    val array = message.getJSONArray("sources")
                    if (array.length() > 100) throw IOException("too many assistant sources")
                    val values = (0 until array.length()).map { AssistantSource.parse(array.getJSONObject(it)) }
                    val citations = values.mapNotNull { it.citationId }
                    // Sources without a citation id are dropped here, so only the ids that are
                    // present must be unique.
                    if (citations.distinct().size != citations.size) throw IOException("duplicate assistant citation")
                    sources = values
                    AssistantStreamEvent.Sources(values)
                }
                "delta" -> {
                    if (sources == null) throw IOException("assistant sources missing")
                    val text = message.getString("text")
                    // The 200,000-character cap applies to the whole accumulated answer, not to
                    // each delta.
                    if (text.isEmpty() || answer.length + text.length > 200_000) throw IOException("invalid assistant delta")
                    answer.append(text)
                    AssistantStreamEvent.Delta(text)
                }
                "done" -> {
                    val parsed = AssistantReply.parse(message)
                    if (parsed.requestId != request.requestId ||
                        parsed.configurationVersion != revision ||
                        parsed.chatId != request.chatId
                    ) throw IOException("assistant completion mismatch")
                    // When sources were streamed, the reply must equal them and the joined deltas
                    // exactly.
                    if (sources != null && (parsed.sources != sources || parsed.answer != answer.toString())) {
                        throw IOException("assistant completion differs from stream")
                    }
                    // A stream with no sources frame is accepted only when the provider is
                    // DETERMINISTIC.
                    if (sources == null && parsed.provider != "DETERMINISTIC") {
                        throw IOException("assistant stream missing content")
                    }
                    completed = message
                    // Completion yields no event; callers read completed or call finish.
                    null
                }
                else -> throw IOException("unknown assistant event")
            }
        }
        // Lines starting with ':' are comments.
        if (line.startsWith(":")) return null
        when {
            line.startsWith("event:") -> {
                if (event != null) throw IOException("duplicate assistant event")
                // Only one event line is allowed per frame, and its name is trimmed.
                event = line.substringAfter("event:").trim()
            }
            line.startsWith("data:") -> {
                // Several data lines join with newlines, and one leading space after the colon is
                // dropped.
                if (data.isNotEmpty()) data.append('\n')
                data.append(line.substringAfter("data:").removePrefix(" "))
                if (data.length > 3 * 1024 * 1024) throw IOException("assistant frame too large")
            }
            else -> throw IOException("unsupported assistant frame")
        }
        return null
    }

    /**
     * Returns the done frame's JSON, or fails if the stream ended without one.
     */
    fun finish(): JSONObject = completed ?: throw IOException("assistant stream ended before completion")
}
