/*
 * Reads chat answers aloud using an offline Korean text-to-speech voice. State is reported through
 * changed(key, error): both null means idle, a key means speaking, and a message means failure.
 * Each speak call stops any earlier utterance and tags the new one with a fresh random id. Engine
 * callbacks are posted to the main looper and act only while that id is still current, so late
 * completions of stopped speech are ignored. Calling close shuts the engine down and silences
 * later callbacks.
 */
package com.valtavia.daybook.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.io.Closeable
import java.util.Locale
import java.util.UUID

class ChatAnswerSpeech(context: Context, private val changed: (String?, String?) -> Unit) : Closeable {
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var ready = false
    private var current: String? = null
    private var engine: TextToSpeech? = null

    init {
        // Reads engine inside the posted block, so a close that runs before the block sees null
        // and skips setup.
        val created = TextToSpeech(context.applicationContext) {
            handler.post {
                if (closed) return@post
                val tts = engine
                if (it != TextToSpeech.SUCCESS || tts == null) return@post
                val voice = tts.voices.orEmpty()
                    .firstOrNull { candidate ->
                        candidate.locale.language == Locale.KOREAN.language && !candidate.isNetworkConnectionRequired
                    }
                // Stays false until an offline Korean voice is found, and setup failure leaves it
                // false.
                ready = voice != null
                if (voice != null) {
                    tts.voice = voice
                    tts.setSpeechRate(0.9f)
                }
            }
        }
        created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                handler.post {
                    if (!closed && current == utteranceId) {
                        current = null
                        changed(null, null)
                    }
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                handler.post {
                    if (!closed && current == utteranceId) {
                        current = null
                        changed(null, "소리를 재생하지 못했습니다.")
                    }
                }
            }
        })
        engine = created
    }

    fun speak(key: String, text: String) {
        stop()
        // A call made before initialisation finishes also lands here.
        if (!ready) {
            changed(
                null,
                "기기의 한국어 음성을 사용할 수 없습니다. Android 음성 출력 설정에서 한국어 음성을 설치해 주세요."
            )
            return
        }
        val id = UUID.randomUUID().toString()
        current = id
        val spoken = text
            .replace(Regex("https?://\\S+"), "")
            .replace(Regex("[|*#`_<>]"), " ")
            .take(3500)
        val started = engine?.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, id)
        // started is null after close, which takes the failure branch.
        if (started == TextToSpeech.SUCCESS) changed(key, null) else {
            current = null
            changed(null, "소리를 재생하지 못했습니다.")
        }
    }

    fun stop() {
        current = null
        engine?.stop()
        // Sends an idle notification even if nothing was playing, so speak reports idle before its
        // new state.
        if (!closed) changed(null, null)
    }

    override fun close() {
        stop()
        // Set after stop so that stop's final idle notification still goes out.
        closed = true
        engine?.shutdown()
        engine = null
    }
}
