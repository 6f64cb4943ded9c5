/*
 * Drives the voice assistant through Robolectric's shadows for the microphone, speaker and
 * text-to-speech engine, against a MockWebServer that stands in for the transcription, query and
 * speech routes. The first test feeds a synthetic tone into the recorder and checks the WAV sent
 * for transcription. It then checks that the spoken answer's PCM is played and that the microphone
 * reopens afterwards. The second test checks that ChatAnswerSpeech reads an answer aloud only with
 * an offline Korean voice, and that it strips markup before speaking. The third test composes the
 * voice shell and checks the message shown when server transcription is off.
 */
package com.valtavia.daybook.ui.assistant

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valtavia.daybook.data.LocalAccountScope
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.TestLedger
import com.valtavia.daybook.ui.ComposeHost
import com.valtavia.daybook.voice.ChatAnswerSpeech
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

// The voice mode's pipeline as AssistantModeShell runs it, over Robolectric's AudioRecord,
// AudioTrack and TextToSpeech, and the chat's read-aloud.
@RunWith(RobolectricTestRunner::class)
class VoiceModeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val db = TestLedger.open(context)
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    /**
     * Synchronized lists, because the mock server appends from its own threads while the test
     * reads from the main thread.
     */
    private val transcribed = Collections.synchronizedList(mutableListOf<ByteArray>())
    private val spoken = Collections.synchronizedList(mutableListOf<String>())
    /**
     * 4,800 bytes of 16-bit mono PCM at the 24 kHz the speech route announces is 2,400 samples, a
     * tenth of a second.
     */
    private val answerPcm = ByteArray(4_800) { (it % 7).toByte() }
    private val server = SignedInApi(context, db) { request, path -> answer(request, path) }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
        db.close()
    }

    // The server routes of the pipeline, answered as ENDPOINTS.md says.
    private fun answer(request: RecordedRequest, path: String): MockResponse = when {
        path == "/api/v1/private-processing/status" ->
            MockResponse().setBody("""{"provider":"TALKDOCU","enabled":true,"service_mode":"FREE_BETA","configuration_version":4}""")
        // The transcription status route reports that transcription is unavailable. The first test
        // bypasses this by setting serverVoiceAvailable directly, and the third test relies on it.
        path == "/api/v1/assistant/transcriptions/status" -> MockResponse().setBody("""{"available":false}""")
        // Any other transcription path counts as an upload. Its last segment is echoed back as the
        // request id, and the raw body is kept for inspection.
        path.startsWith("/api/v1/assistant/transcriptions/") -> {
            transcribed += request.body.readByteArray()
            MockResponse().setBody(JSONObject().put("request_id", path.substringAfterLast('/')).put("language", "ko").put("text", "오늘 매출 알려줘").toString())
        }
        path == "/api/v1/private-processing/query" -> {
            val query = JSONObject(request.body.readUtf8())
            MockResponse().setBody(
                JSONObject().put("retention", "TRANSIENT").put("request_id", query.getString("request_id")).put("chat_id", query.getString("local_chat_id"))
                    .put("answer", "오늘 매출은 없습니다").put("intent", "SALES_TOTAL").put("facts", org.json.JSONArray()).put("period", JSONObject.NULL)
                    .put("data_as_of", "2026-03-02T09:00:00Z").put("limitations", org.json.JSONArray()).put("source_links", org.json.JSONArray())
                    .put("suggested_screen", "HOME").put("provider", "TALKDOCU").put("service_mode", "FREE_BETA").put("configuration_version", 4)
                    .put("response_version", 2).put("proposed_actions", org.json.JSONArray()).toString(),
            )
        }
        // The speech route records the text it was asked to speak and returns raw PCM, with
        // headers that give its rate, channel count and encoding.
        path.startsWith("/api/v1/assistant/speech/") -> {
            spoken += JSONObject(request.body.readUtf8()).getString("text")
            MockResponse().setBody(Buffer().write(answerPcm)).setHeader("Content-Type", "application/octet-stream")
                .setHeader("X-Audio-Sample-Rate", "24000").setHeader("X-Audio-Channels", "1").setHeader("X-Audio-Encoding", "pcm_s16le")
        }
        else -> MockResponse().setResponseCode(404).setBody("""{"code":"NOT_FOUND"}""")
    }


    @Test
    fun recordedSpeechBecomesAWavRequestAndTheAnswerIsPlayedBeforeListeningAgain() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Half a second of a 440 Hz tone, then silence, at 16 kHz mono 16-bit.
        val tone = ByteBuffer.allocate(16_000).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(8_000) { putShort((3_000 * sin(2 * Math.PI * 440 * it / 16_000)).toInt().toShort()) } }.array()
        var offset = 0
        // An identity set counts distinct AudioRecord instances, so a size of 2 shows that a
        // second recording was opened.
        val recordings = Collections.newSetFromMap(java.util.IdentityHashMap<Any, Boolean>())
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Reads past the tone's end return zeros, which is the silence after the tone.
                // Each read reports the full requested size.
                for (index in 0 until sizeInBytes) audioData[offsetInBytes + index] = tone.getOrElse(offset + index) { 0 }
                offset += sizeInBytes
                return sizeInBytes
            }
        }
        ShadowAudioRecord.setSourceProvider { record -> recordings += record; source }
        val played = Collections.synchronizedList(mutableListOf<Byte>())
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> played += bytes.toList() }
        val session = AssistantSharedSessionState()
        // Setting these four flags makes the session ready to listen without any permission or
        // notice screens.
        val voice = VoiceModeSession(context, server.api, TestLedger.repository(db), session, scope) {}.apply {
            updateActive(true)
            microphoneGranted = true
            serverVoiceAvailable = true
            serverNoticeAccepted = true
        }

        val debug = { "${voice.state} ${voice.detail} rec=${recordings.size} tr=${transcribed.size} played=${played.size} q=${voice.pendingVoiceQuestion}" }
        voice.onMicrophone()
        // The question stays pending once it has been transcribed, until submitPendingQuestion is
        // called.
        awaitMain(debug) { voice.pendingVoiceQuestion != null }
        val wav = transcribed.single()
        assertEquals("RIFF", String(wav, 0, 4))
        // Standard WAV header offsets: 24 is the sample rate, 22 the channel count and 34 the bits
        // per sample.
        assertEquals(listOf(16_000, 1, 16), ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.getInt(24), it.getShort(22).toInt(), it.getShort(34).toInt()) })
        // The PCM data starts after the 44-byte header, and its first 16,000 bytes must equal the
        // tone exactly.
        assertArrayEquals(tone, wav.copyOfRange(44, 44 + tone.size))
        assertEquals("오늘 매출 알려줘", session.voiceTranscript)

        voice.submitPendingQuestion()
        // After the answer is played the microphone opens again by itself.
        awaitMain(debug) { played.size >= answerPcm.size && recordings.size == 2 }
        // The text sent for speech ends with a period that the query's answer lacks.
        assertEquals(listOf("오늘 매출은 없습니다."), spoken)
        assertArrayEquals(answerPcm, played.toByteArray())
        assertEquals(listOf("오늘 매출 알려줘"), session.conversationTurns.map { it.question })
        // The recorder and controller hold audio resources, so they are closed explicitly before
        // the scope is cancelled in tearDown.
        voice.recorder.close()
        voice.controller.close()
    }

    @Test
    fun anAnswerIsReadAloudOnlyWithAnOnDeviceKoreanVoice() {
        val changes = mutableListOf<Pair<String?, String?>>()
        // Robolectric's engine reports nothing by itself: it is told that it has started.
        fun engineReady() {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // This voice is Korean but requires a network connection, as its fifth constructor
        // argument shows.
        ShadowTextToSpeech.addVoice(Voice("ko-network", Locale.KOREA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
        val without = ChatAnswerSpeech(context) { key, error -> changes += key to error }
        engineReady()
        without.speak("turn-1", "오늘 매출은 12,000원입니다.")
        // With only a network voice available, speak reports an error with a null key and speaks
        // nothing.
        assertEquals(null to "기기의 한국어 음성을 사용할 수 없습니다. Android 음성 출력 설정에서 한국어 음성을 설치해 주세요.", changes.last())
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

        // Once an offline Korean voice exists, a new ChatAnswerSpeech picks it.
        ShadowTextToSpeech.addVoice(Voice("ko-local", Locale.KOREA, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val with = ChatAnswerSpeech(context) { key, error -> changes += key to error }
        engineReady()
        with.speak("turn-2", "**오늘** 매출 https://x.example 12,000원")
        assertEquals("turn-2" to null, changes.last())
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Each asterisk becomes a space and the link is dropped, which accounts for the extra
        // spaces in the spoken text.
        assertEquals("  오늘   매출  12,000원", engine.lastSpokenText)
        assertEquals("ko-local", engine.currentVoice.name)
        with.close()
        without.close()
    }

    @Test
    fun withoutTranscriptionTheMicrophoneTellsWhy() {
        // This test composes a screen, so the shared Compose main dispatcher is first pointed at
        // this test's looper.
        refreshComposeMainDispatcher()
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val repository = TestLedger.repository(db)
        val attachments = ReceiptAttachmentRepository(context, db, server.api, localOnly = true, scopeKey = LocalAccountScope.key(TestLedger.USER, TestLedger.SHOP))
        // The document recognizer returns an empty object because this test never recognizes a
        // photo.
        val documents = ReceiptChatController(ReceiptChatStore(db, repository) {}, "consent", attachments, { JSONObject() }, {}, scope)
        val host = ComposeHost {
            AssistantModeShell(server.api, {}, {}, AssistantMode.VOICE, AssistantSharedSessionState(), repository, false, TestLedger.USER, { false }, {}, documents)
        }
        // The microphone button is found by its content description and starts out enabled.
        val microphone = windowNodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("말하기 시작") }
        assertNull(microphone.config.getOrNull(SemanticsProperties.Disabled))
        microphone.config[SemanticsActions.OnClick].action!!()
        // Continuing past the dialog that opens after the tap makes the shell consult the
        // transcription status, which reports unavailable.
        host.click("계속")
        awaitMain { windowNodes().any { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text -> text.text == "지금은 음성 대화를 사용할 수 없습니다. 키보드로 질문해 주세요." } } }
        attachments.close()
    }
}
