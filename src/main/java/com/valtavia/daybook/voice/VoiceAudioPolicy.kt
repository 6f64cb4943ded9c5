/*
 * Decides when a 16 kHz mono 16-bit PCM voice capture should end, based on per-chunk RMS loudness,
 * and wraps the captured PCM as WAV. Callers pass each chunk to advance together with the
 * CaptureProgress returned by the previous call. They read its finish verdict and meter level, and
 * call finishForManualStop when the user stops. isCurrent lets callbacks tied to an older capture
 * generation, or arriving after close, be ignored.
 */
package com.valtavia.daybook.voice

import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

internal object VoiceAudioPolicy {
    const val SAMPLE_RATE_HZ = 16_000
    const val CHANNEL_COUNT = 1
    const val BITS_PER_SAMPLE = 16
    const val BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8
    /**
     * 16000 × 1 × 2 = 32000 bytes per second, so MAX_PCM_BYTES is 60000 × 32000 / 1000 =
     * 1,920,000.
     */
    const val BYTES_PER_SECOND = SAMPLE_RATE_HZ * CHANNEL_COUNT * BYTES_PER_SAMPLE
    const val MAX_DURATION_MS = 60_000L
    const val MAX_PCM_BYTES = (MAX_DURATION_MS * BYTES_PER_SECOND / 1_000).toInt()
    const val SILENCE_TIMEOUT_MS = 1_800L
    const val FIRST_SPEECH_TIMEOUT_MS = 10_000L

    /**
     * Speech must reach 250 RMS to start, but only 150 to keep resetting the silence timer, so
     * brief dips during speech do not end the capture.
     */
    private const val SPEECH_RMS_THRESHOLD = 250.0
    private const val SILENCE_RMS_THRESHOLD = 150.0
    private const val MANUAL_MIN_DURATION_MS = 300L
    private const val MANUAL_MIN_AVERAGE_RMS = 25.0
    private const val MANUAL_MIN_MAX_RMS = 80.0
    private const val DISPLAY_NOISE_FLOOR = MANUAL_MIN_MAX_RMS
    private const val DISPLAY_RMS_AT_FULL_SCALE = 6_000.0

    enum class CaptureFinish {
        CONTINUE,
        SUBMIT,
        SILENT,
        FAILURE
    }

    /**
     * Running totals carried across advance calls; sumSquares feeds averageRms and lastSpeechAtMs
     * is measured on the captured-audio clock, not wall time.
     */
    data class CaptureProgress(
        val pcmBytes: Int = 0,
        val speechStarted: Boolean = false,
        val lastSpeechAtMs: Long = 0,
        val maxRms: Double = 0.0,
        val sumSquares: Double = 0.0
    )

    data class CaptureDecision(
        val progress: CaptureProgress,
        val finish: CaptureFinish,
        val displayLevel: Float
    )

    fun advance(progress: CaptureProgress, pcm: ByteArray, length: Int): CaptureDecision {
        /**
         * Caps the chunk to the remaining byte budget, so pcmBytes never exceeds MAX_PCM_BYTES;
         * once full, chunks contribute zero bytes.
         */
        val bounded = length.coerceIn(0, minOf(pcm.size, (MAX_PCM_BYTES - progress.pcmBytes).coerceAtLeast(0)))
        /**
         * Drops a trailing odd byte so only whole samples are counted.
         */
        val evenLength = bounded - (bounded % BYTES_PER_SAMPLE)
        val bytesAfterChunk = progress.pcmBytes + evenLength
        val durationMs = durationMs(bytesAfterChunk)
        val chunkEnergy = pcm16Energy(pcm, evenLength)
        val samples = evenLength / BYTES_PER_SAMPLE
        val chunkRms = if (samples == 0) 0.0 else sqrt(chunkEnergy / samples)
        val speechStarted = progress.speechStarted || chunkRms >= SPEECH_RMS_THRESHOLD
        val speechStartedInThisChunk = !progress.speechStarted && chunkRms >= SPEECH_RMS_THRESHOLD
        val lastSpeechAtMs = when {
            speechStartedInThisChunk -> durationMs
            progress.speechStarted && chunkRms >= SILENCE_RMS_THRESHOLD -> durationMs
            else -> progress.lastSpeechAtMs
        }
        val nextProgress = CaptureProgress(
            pcmBytes = bytesAfterChunk,
            speechStarted = speechStarted,
            lastSpeechAtMs = lastSpeechAtMs,
            maxRms = maxOf(progress.maxRms, chunkRms),
            sumSquares = progress.sumSquares + chunkEnergy
        )
        /**
         * Example: last loud chunk at 4000 ms, current duration 5800 ms gives a 1800 ms gap and
         * SUBMIT; with no speech, SILENT at 10000 ms.
         */
        val finish = when {
            speechStarted && durationMs >= MAX_DURATION_MS -> CaptureFinish.SUBMIT
            speechStarted && durationMs - lastSpeechAtMs >= SILENCE_TIMEOUT_MS ->
                CaptureFinish.SUBMIT
            !speechStarted && durationMs >= FIRST_SPEECH_TIMEOUT_MS -> CaptureFinish.SILENT
            else -> CaptureFinish.CONTINUE
        }
        return CaptureDecision(nextProgress, finish, displayLevelForRms(chunkRms))
    }

    /**
     * Speech detected at any point wins; otherwise quiet-but-real input can still be submitted.
     */
    fun finishForManualStop(progress: CaptureProgress): CaptureFinish =
        if (progress.speechStarted || hasMeaningfulManualInput(progress)) {
            CaptureFinish.SUBMIT
        } else {
            CaptureFinish.SILENT
        }

    /**
     * All three checks must pass: at least 300 ms (9600 bytes), a peak chunk RMS of 80 and an
     * overall average RMS of 25.
     */
    fun hasMeaningfulManualInput(progress: CaptureProgress): Boolean =
        durationMs(progress.pcmBytes) >= MANUAL_MIN_DURATION_MS &&
            progress.maxRms >= MANUAL_MIN_MAX_RMS &&
            averageRms(progress) >= MANUAL_MIN_AVERAGE_RMS

    /**
     * Integer division truncates: 3200 bytes is 100 ms, 3231 bytes is still 100 ms.
     */
    fun durationMs(pcmBytes: Int): Long =
        pcmBytes.coerceAtLeast(0).toLong() * 1_000L / BYTES_PER_SECOND

    fun pcm16Rms(pcm: ByteArray, length: Int = pcm.size): Double {
        val bounded = length.coerceIn(0, pcm.size)
        val evenLength = bounded - (bounded % BYTES_PER_SAMPLE)
        if (evenLength == 0) return 0.0
        return sqrt(pcm16Energy(pcm, evenLength) / (evenLength / BYTES_PER_SAMPLE))
    }

    /**
     * Example: RMS 1520 gives (1520 − 80) / (6000 − 80) ≈ 0.243, and its square root ≈ 0.49; the
     * root lifts quiet speech on the meter.
     */
    fun displayLevelForRms(rms: Double): Float {
        if (!rms.isFinite() || rms <= DISPLAY_NOISE_FLOOR) return 0f
        val normalized = (rms - DISPLAY_NOISE_FLOOR) /
            (DISPLAY_RMS_AT_FULL_SCALE - DISPLAY_NOISE_FLOOR)
        return sqrt(normalized).coerceIn(0.0, 1.0).toFloat()
    }

    fun averageRms(progress: CaptureProgress): Double {
        val samples = progress.pcmBytes / BYTES_PER_SAMPLE
        return if (samples == 0) 0.0 else sqrt(progress.sumSquares / samples)
    }

    // Sum of squared signed 16-bit little-endian samples.
    private fun pcm16Energy(pcm: ByteArray, length: Int): Double {
        val bounded = length.coerceIn(0, pcm.size)
        val evenLength = bounded - (bounded % BYTES_PER_SAMPLE)
        var energy = 0.0
        var index = 0
        while (index < evenLength) {
            // The low byte is masked to unsigned while the high byte keeps its sign, so bytes
            // 0x00, 0xFF decode as −256.
            val value = (
                (pcm[index].toInt() and 0xff) or
                    (pcm[index + 1].toInt() shl 8)
                ).toShort().toDouble()
            energy += value * value
            index += BYTES_PER_SAMPLE
        }
        return energy
    }

    // Wraps the PCM data in a 44-byte RIFF/WAVE header.
    fun wav(pcm: ByteArray): ByteArray {
        // Throws IllegalArgumentException for over-long or odd-length PCM.
        require(pcm.size <= MAX_PCM_BYTES && pcm.size % BYTES_PER_SAMPLE == 0) {
            "invalid PCM duration"
        }
        val output = ByteArrayOutputStream(44 + pcm.size)
        output.write("RIFF".encodeToByteArray())
        // RIFF chunk size is the file length minus the 8-byte RIFF tag and size field.
        output.writeLe32(36 + pcm.size)
        output.write("WAVEfmt ".encodeToByteArray())
        output.writeLe32(16)
        // Format 1 means uncompressed PCM; the fields after it are channels, rate, byte rate,
        // block align and bit depth.
        output.writeLe16(1)
        output.writeLe16(CHANNEL_COUNT)
        output.writeLe32(SAMPLE_RATE_HZ)
        output.writeLe32(BYTES_PER_SECOND)
        output.writeLe16(CHANNEL_COUNT * BYTES_PER_SAMPLE)
        output.writeLe16(BITS_PER_SAMPLE)
        output.write("data".encodeToByteArray())
        output.writeLe32(pcm.size)
        output.write(pcm)
        return output.toByteArray()
    }

    private fun java.io.ByteArrayOutputStream.writeLe16(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }

    /**
     * Writes the low 16 bits first, giving a little-endian 32-bit value.
     */
    private fun java.io.ByteArrayOutputStream.writeLe32(value: Int) {
        writeLe16(value and 0xffff)
        writeLe16((value ushr 16) and 0xffff)
    }

    fun isCurrent(activeGeneration: Long, callbackGeneration: Long, closed: Boolean): Boolean =
        !closed && activeGeneration == callbackGeneration
}
