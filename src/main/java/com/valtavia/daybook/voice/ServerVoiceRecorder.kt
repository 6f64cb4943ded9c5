/*
 * Records 16 kHz mono 16-bit PCM from the microphone on one background thread, runs each chunk
 * through VoiceAudioPolicy to track speech and a display level, and hands a WAV byte array to
 * onAudioReady. start sets up an AudioRecord under the lock and queues capture on the executor.
 * capture reads until the policy, a full buffer, a manual stop or a read error ends it, then
 * finishCapture releases the recorder and reports. A generation counter, bumped by start, cancel
 * and close, tags every main-thread callback so results from a superseded session are dropped.
 * close is final: later calls do nothing.
 */
package com.valtavia.daybook.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.valtavia.daybook.ui.assistant.VoiceState
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * onState, onLevel and onAudioReady are all invoked through posts to the main looper, never
 * directly from the capture thread.
 */
class ServerVoiceRecorder(
    context: Context,
    private val onState: (VoiceState, String?) -> Unit,
    private val onAudioReady: (ByteArray) -> Unit,
    private val onLevel: (Float) -> Unit = {},
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()

    private val lock = Any()
    // Posted callbacks carry the value they were created under and are compared with this one on
    // the main thread, so a bump silently retires everything queued by older sessions.
    private var generation = 0L
    // The session capture currently owns; guarded by lock and cleared by cancelLocked or
    // finishCapture.
    private var active: CaptureSession? = null
    private var closed = false

    fun start() {
        val session =
            synchronized(lock) {
                // The early returns inside this inline block leave start itself, so an error path
                // posts its ERROR state and queues no capture.
                if (closed) return
                // Any running session is torn down before the new generation is taken, so its
                // pending callbacks fail the generation check.
                cancelLocked()
                val voiceGeneration = ++generation
                dispatchState(voiceGeneration, VoiceState.PREPARING, "마이크를 준비하고 있습니다…")

                if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    dispatchState(
                        voiceGeneration,
                        VoiceState.ERROR,
                        "마이크 권한이 없어 음성 대화를 시작할 수 없습니다. 키보드로 질문할 수 있습니다.",
                    )
                    return
                }

                val minBuffer = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                if (minBuffer <= 0) {
                    dispatchState(
                        voiceGeneration,
                        VoiceState.ERROR,
                        "마이크를 준비하지 못했습니다. 다시 시도하거나 키보드로 질문해 주세요.",
                    )
                    return
                }
                val recorder =
                    runCatching {
                        AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            16_000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            max(minBuffer, 6_400),
                        )
                    }.getOrNull()
                if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                    recorder?.release()
                    dispatchState(
                        voiceGeneration,
                        VoiceState.ERROR,
                        "마이크를 준비하지 못했습니다. 다른 녹음 앱을 종료한 뒤 다시 시도하거나 키보드로 질문해 주세요.",
                    )
                    return
                }

                runCatching { recorder.startRecording() }.onFailure {
                    recorder.release()
                    dispatchState(
                        voiceGeneration,
                        VoiceState.ERROR,
                        "마이크를 시작하지 못했습니다. 다시 시도하거나 키보드로 질문해 주세요.",
                    )
                    return
                }
                // startRecording can return without throwing yet leave the recorder idle, so the
                // state is checked and the recorder stopped and released.
                if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    release(recorder)
                    dispatchState(
                        voiceGeneration,
                        VoiceState.ERROR,
                        "마이크를 시작하지 못했습니다. 다시 시도하거나 키보드로 질문해 주세요.",
                    )
                    return
                }

                CaptureSession(voiceGeneration, recorder).also { active = it }
            }

        // Resets the level meter to zero under the new generation before listening starts.
        dispatchLevel(session.generation)
        dispatchState(session.generation, VoiceState.LISTENING, null)
        executor.execute { capture(session) }
    }

    fun stopAndSubmit() {
        // finalized is read under lock; with no live session, a call does nothing.
        val session = synchronized(lock) { active?.takeIf { !it.finalized } } ?: return
        // Set before stopping so that when the blocking read in capture returns zero or an error,
        // capture treats it as a manual stop rather than a failure.
        session.stopRequested = true
        runCatching { session.recorder.stop() }
    }

    fun cancel() {
        var callbackGeneration = 0L
        synchronized(lock) {
            if (closed) return
            // With no new session, the zero level posted below is the only callback that still
            // passes; earlier state posts are dropped.
            callbackGeneration = ++generation
            cancelLocked()
        }
        dispatchLevel(callbackGeneration)
    }

    fun close() {
        var callbackGeneration = 0L
        synchronized(lock) {
            if (closed) return
            closed = true
            callbackGeneration = ++generation
            cancelLocked()
        }
        // allowClosed lets this final zero level reach onLevel although closed is already true;
        // shutdownNow then attempts to interrupt a capture still running.
        dispatchLevel(callbackGeneration, allowClosed = true)
        executor.shutdownNow()
    }

    private fun capture(session: CaptureSession) {
        // 1,920,000 bytes at 32,000 bytes per second caps one utterance at 60 seconds; each read
        // takes at most 4,096 bytes, fewer near the cap.
        val pcm = ByteArray(1_920_000)
        val buffer = ByteArray(4_096)
        var progress = VoiceAudioPolicy.CaptureProgress()
        var finish = VoiceAudioPolicy.CaptureFinish.CONTINUE
        var cursor = 0
        try {
            while (isCurrent(session) && finish == VoiceAudioPolicy.CaptureFinish.CONTINUE) {
                val remainingBytes = pcm.size - progress.pcmBytes
                if (remainingBytes <= 0) {
                    // A full buffer is submitted only if the policy has seen speech; otherwise it
                    // is reported as silence.
                    finish = if (progress.speechStarted) VoiceAudioPolicy.CaptureFinish.SUBMIT else VoiceAudioPolicy.CaptureFinish.SILENT
                    break
                }

                val read =
                    runCatching {
                        session.recorder.read(buffer, 0, min(buffer.size, remainingBytes), AudioRecord.READ_BLOCKING)
                    }.getOrDefault(AudioRecord.ERROR_INVALID_OPERATION)
                // After stopAndSubmit, a zero or negative read ends the loop through the
                // manual-stop decision; otherwise it is a failure.
                if (read <= 0) {
                    if (session.stopRequested) {
                        finish = VoiceAudioPolicy.finishForManualStop(progress)
                        continue
                    }
                    finishCapture(session, VoiceAudioPolicy.CaptureFinish.FAILURE, null)
                    return
                }

                val decision = VoiceAudioPolicy.advance(progress, buffer, read)
                // The policy may accept fewer bytes than were read; only that prefix of buffer is
                // appended, keeping cursor in step with progress.pcmBytes.
                val accepted = decision.progress.pcmBytes - progress.pcmBytes
                if (accepted > 0) {
                    buffer.copyInto(pcm, destinationOffset = cursor, startIndex = 0, endIndex = accepted)
                    cursor += accepted
                }
                progress = decision.progress
                dispatchLevel(session.generation, decision.displayLevel)
                finish = decision.finish
            }

            // A cancel or close during reading has already released the recorder, so nothing is
            // reported.
            if (!isCurrent(session)) return
            // Covers a stop that arrives after the last read succeeded.
            if (session.stopRequested && finish == VoiceAudioPolicy.CaptureFinish.CONTINUE) {
                finish = VoiceAudioPolicy.finishForManualStop(progress)
            }
            finishCapture(
                session,
                finish,
                if (finish == VoiceAudioPolicy.CaptureFinish.SUBMIT) pcm.copyOf(cursor) else null,
            )
        } finally {
            // Captured audio is wiped from both working arrays whether capture submits, fails or
            // throws.
            buffer.fill(0)
            pcm.fill(0)
        }
    }

    private fun finishCapture(
        session: CaptureSession,
        finish: VoiceAudioPolicy.CaptureFinish,
        pcm: ByteArray?,
    ) {
        var submit = false
        synchronized(lock) {
            // Rejects a second finish or a session that cancel or close already released; the
            // copied audio is wiped instead of delivered.
            if (!isCurrent(session) || session.finalized) {
                pcm?.fill(0)
                return
            }
            session.finalized = true
            if (active === session) active = null
            release(session.recorder)
            submit = finish == VoiceAudioPolicy.CaptureFinish.SUBMIT && pcm != null
        }

        dispatchLevel(session.generation)

        if (submit) {
            val source = requireNotNull(pcm)
            // WAV encoding runs on the capture thread, and the raw PCM copy is zeroed even if
            // encoding throws.
            val audio = try {
                VoiceAudioPolicy.wav(source)
            } finally {
                source.fill(0)
            }
            mainHandler.post {
                // Checked again on the main thread because a cancel may land between posting and
                // running; dropped audio is zeroed.
                if (VoiceAudioPolicy.isCurrent(generation, session.generation, closed)) {
                    onState(VoiceState.THINKING, null)
                    onAudioReady(audio)
                } else {
                    audio.fill(0)
                }
            }
            return
        }

        // Any other unsubmitted finish, including FAILURE, gets the read-error message.
        if (finish == VoiceAudioPolicy.CaptureFinish.SILENT) {
            dispatchState(
                session.generation,
                VoiceState.ERROR,
                "음성이 들리지 않았습니다. 다시 마이크를 눌러 말씀하거나 키보드로 질문해 주세요.",
            )
        } else {
            dispatchState(
                session.generation,
                VoiceState.ERROR,
                "마이크에서 음성을 읽지 못했습니다. 다시 시도하거나 키보드로 질문해 주세요.",
            )
        }
    }

    private fun isCurrent(session: CaptureSession): Boolean = synchronized(lock) {
        // Evaluated on every loop pass, so capture stops reading as soon as its session is
        // replaced, finalized or the recorder is closed.
        active === session && VoiceAudioPolicy.isCurrent(generation, session.generation, closed) && !session.finalized
    }

    // Caller must hold lock. Setting finalized and stopRequested before releasing makes the
    // capture loop exit and finishCapture ignore the session.
    private fun cancelLocked() {
        val session = active ?: return
        active = null
        session.finalized = true
        session.stopRequested = true
        release(session.recorder)
    }

    // Each step is wrapped separately so a failing stop on an idle recorder still lets release
    // run.
    private fun release(recorder: AudioRecord) {
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
    }

    private fun dispatchState(
        callbackGeneration: Long,
        state: VoiceState,
        message: String?,
    ) {
        mainHandler.post {
            if (VoiceAudioPolicy.isCurrent(generation, callbackGeneration, closed)) onState(state, message)
        }
    }

    private fun dispatchLevel(
        callbackGeneration: Long,
        level: Float = 0f,
        allowClosed: Boolean = false,
    ) {
        mainHandler.post {
            // Unlike dispatchState, compares the generation directly and clamps the level to the
            // range 0 to 1.
            if (generation == callbackGeneration && (!closed || allowClosed)) {
                onLevel(level.coerceIn(0f, 1f))
            }
        }
    }

    private class CaptureSession(
        val generation: Long,
        val recorder: AudioRecord,
    ) {
        /**
         * Only read and written under lock; stopRequested is volatile because capture reads it
         * without the lock.
         */
        var finalized = false

        @Volatile
        var stopRequested = false
    }
}
