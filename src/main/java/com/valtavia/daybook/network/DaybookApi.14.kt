package com.valtavia.daybook.network

import com.valtavia.daybook.sync.CanonicalJson
import java.net.URLEncoder
import java.util.UUID
import okhttp3.OkHttpClient
import org.json.JSONObject

class DaybookApi(
    private val assistantHttp: OkHttpClient,
    private val voiceHttp: OkHttpClient,
    private val speechHttp: OkHttpClient,
) {
    suspend fun saveIncomeFormSnapshot(
        inputJson: String,
        expectedFingerprint: String,
        parentSnapshotId: String?,
        requestId: String,
    ): JSONObject = userProtected(
        "/api/v1/tax/snapshots",
        "POST",
        CanonicalJson.objRaw(
            "request_id" to CanonicalJson.value(requestId),
            "calculation_kind" to CanonicalJson.value("INCOME_FORM"),
            "input" to inputJson,
            "expected_calculation_fingerprint" to CanonicalJson.value(expectedFingerprint),
            "parent_snapshot_id" to CanonicalJson.value(parentSnapshotId),
        ),
    )

    /**
     * This is null when "draft" is absent or is not an object.
     */
    suspend fun incomeFormDraft(): JSONObject? = userProtected("/api/v1/tax/income/form/draft", "GET")
        .optJSONObject("draft")

    suspend fun saveIncomeFormDraft(draft: JSONObject?) {
        userProtected(
            "/api/v1/tax/income/form/draft",
            "PUT",
            JSONObject().put("draft", draft ?: JSONObject.NULL).toString(),
        )
    }

    suspend fun assistantStatus(): AssistantStatus =
        AssistantStatus.parse(userProtected("/api/v1/assistant/status", "GET", client = assistantHttp))

    suspend fun assistantPreferences(): AssistantPreferences =
        AssistantPreferences.parse(userProtected("/api/v1/assistant/preferences", "GET", client = assistantHttp))

    suspend fun voiceTranscriptionStatus(): VoiceTranscriptionStatus = VoiceTranscriptionStatus.parse(
        userProtected(
            "/api/v1/assistant/transcriptions/status",
            "GET",
            client = voiceHttp,
            executor = VoiceTranscriptionCall::execute,
        ),
    )

    suspend fun transcribeVoice(
        requestId: String,
        audio: ByteArray,
    ): VoiceTranscription {
        // The round trip through UUID rejects any id not already in lowercase hyphenated form, so
        // only that exact string goes into the URL path.
        require(UUID.fromString(requestId).toString() == requestId)
        require(audio.size in 44..1_920_044)
        return creditRequest {
            VoiceTranscription.parse(
                userProtectedBinary(
                    "/api/v1/assistant/transcriptions/$requestId",
                    "POST",
                    audio,
                    voiceHttp,
                    VoiceTranscriptionCall::execute,
                ),
                requestId,
            )
        }
    }

    suspend fun streamVoiceSpeech(
        requestId: String,
        text: String,
        onPcm: suspend (ByteArray) -> Unit,
    ) {
        require(UUID.fromString(requestId).toString() == requestId)
        require(text.isNotBlank() && text.length <= 3_500)
        creditRequest {
            userProtected(
                "/api/v1/assistant/speech/$requestId",
                "POST",
                CanonicalJson.obj("text" to text),
                speechHttp,
            ) { request, client ->
                // Streams the raw PCM response body to the caller chunk by chunk.
                client.newCall(request).execute().use { response ->
                    check(response.isSuccessful)
                    val stream = checkNotNull(response.body).byteStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // The buffer is reused on the next read, so each chunk is copied before it
                        // is handed to the caller. Zero-length reads are skipped.
                        if (read > 0) onPcm(buffer.copyOf(read))
                    }
                    // The body is raw PCM rather than JSON, so an empty object is returned as the
                    // result.
                    JSONObject()
                }
            }
        }
    }

    suspend fun createAssistantChat(chatId: String, configurationVersion: Int): AssistantChatSummary {
        require(UUID.fromString(chatId).toString() == chatId)
        require(configurationVersion >= 0)
        val chat = AssistantChatSummary.parse(
            userProtected(
                "/api/v1/assistant/chats",
                "POST",
                CanonicalJson.obj("chat_id" to chatId, "configuration_version" to configurationVersion),
                assistantHttp,
            ),
        )
        // The server must echo back the chat id the client chose. Any other id throws.
        require(chat.id == chatId) { "assistant chat id mismatch" }
        return chat
    }

    suspend fun assistantChats(cursor: String? = null): AssistantChatList {
        // URLEncoder turns a space into '+', which is then rewritten as %20; "a b" becomes
        // "a%20b". A literal '+' is already encoded as %2B, so it is unaffected.
        val query = cursor?.let { "&cursor=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}" }.orEmpty()
        return parseAssistantChatList(userProtected("/api/v1/assistant/chats?limit=30$query", "GET", client = assistantHttp))
    }

}
