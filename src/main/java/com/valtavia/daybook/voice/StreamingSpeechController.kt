/*
 * Plays a spoken reply by running the injected stream function, writing each PCM chunk it delivers
 * to a StreamingPcmPlayer and starting a SpeechPlaybackMeter once the player passes a session id.
 * All work runs on the main dispatcher. Each stopSpeaking call increments a generation counter, so
 * callbacks from an earlier utterance fail isCurrent and change nothing. Callers report visibility
 * through onForegroundChanged, and close marks the controller closed, stops playback and cancels
 * the scope.
 */
package com.valtavia.daybook.voice

import android.content.Context
import com.valtavia.daybook.ui.assistant.VoiceState
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StreamingSpeechController(
    context: Context,
    private val stream: suspend (String, String, suspend (ByteArray) -> Unit) -> Unit,
    private val onState: (VoiceState, String?) -> Unit,
    private val onSpeechCompleted: (String) -> Unit,
    private val onPlaybackLevel: (Float) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) : Closeable {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var generation = 0L
    private var closed = false
    private var foreground = true
    private var job: Job? = null
    private var player: StreamingPcmPlayer? = null
    private var meter: SpeechPlaybackMeter? = null

    fun speak(text: String): String? {
        // Returns null without any state change when closed, backgrounded or blank; otherwise the
        // current utterance is stopped first.
        if (closed || !foreground || text.isBlank()) return null
        stopSpeaking()
        // Captured after stopSpeaking incremented it: if generation becomes 4, this job keeps 4
        // until another stop makes it 5.
        val currentGeneration = generation
        val id = UUID.randomUUID().toString()
        onState(VoiceState.SPEAKING, null)
        job = scope.launch {
            val localPlayer = StreamingPcmPlayer(appContext).also { player = it }
            try {
                // Only the first 3,500 characters are streamed.
                stream(id, text.take(3_500)) { bytes ->
                    localPlayer.write(bytes) { sessionId ->
                        withContext(Dispatchers.Main.immediate) {
                            if (isCurrent(currentGeneration)) {
                                SpeechPlaybackMeter { level ->
                                    if (isCurrent(currentGeneration)) {
                                        onPlaybackLevel(level)
                                    }
                                }.also { meter = it }.start(sessionId)
                            }
                        }
                    }
                }
                // Waits for buffered audio to finish before reporting IDLE and completion.
                localPlayer.drain()
                if (isCurrent(currentGeneration)) {
                    releasePlayback()
                    onState(VoiceState.IDLE, null)
                    onSpeechCompleted(id)
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from stopSpeaking or close is not reported as an
                // ERROR.
                throw cause
            } catch (cause: Exception) {
                if (isCurrent(currentGeneration)) {
                    releasePlayback()
                    onState(VoiceState.ERROR, "답변 음성을 재생하지 못했습니다. 화면의 답변을 확인해 주세요.")
                    onFailure(cause)
                }
            } finally {
                localPlayer.close()
                if (isCurrent(currentGeneration)) {
                    releasePlayback()
                    // Cleared only for the current generation, so a stale job cannot drop a newer
                    // job's reference.
                    job = null
                }
            }
        }
        return id
    }

    fun stopSpeaking() {
        generation++
        job?.cancel()
        job = null
        releasePlayback()
    }

    fun onForegroundChanged(active: Boolean, announce: Boolean = true) {
        foreground = active
        if (!active) {
            stopSpeaking()
            if (!closed) onState(VoiceState.STOPPED, if (announce) "화면을 벗어나 음성 대화를 멈췄습니다." else null)
        }
    }

    // Callbacks from an utterance that was stopped or replaced see a stale generation and are ignored.
    private fun isCurrent(value: Long): Boolean = !closed && foreground && value == generation

    private fun releasePlayback() {
        meter?.close()
        meter = null
        player?.close()
        player = null
        // Reports a level of zero so that any level display resets.
        onPlaybackLevel(0f)
    }

    override fun close() {
        closed = true
        foreground = false
        stopSpeaking()
        // After this, speak returns null because closed is set.
        scope.cancel()
    }
}
