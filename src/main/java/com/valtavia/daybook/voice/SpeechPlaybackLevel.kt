/*
 * Turns audio measurements into a 0 to 1 meter level, either from an unsigned 8-bit waveform
 * snapshot or from a loudness in millibels.
 */
package com.valtavia.daybook.voice

import kotlin.math.sqrt
import kotlin.ranges.coerceIn

object SpeechPlaybackLevel {
    private const val MIN_VISIBLE_MILLIBELS = -8_500
    private const val MAX_VISIBLE_MILLIBELS = -2_500
    private const val UNSIGNED_SILENCE = 128
    private const val MAX_UNSIGNED_AMPLITUDE = 128.0
    private const val QUANTIZATION_NOISE_FLOOR = 1.0

    fun fromUnsignedPcm8(waveform: ByteArray?): Float {
        if (waveform == null || waveform.isEmpty()) return 0f
        var totalSquare = 0.0
        for (sample in waveform) {
            // Unsigned 8-bit PCM centres silence at 128, so 0xFF becomes 127 and 0x00 becomes
            // -128.
            val centred = (sample.toInt() and 0xFF) - UNSIGNED_SILENCE
            totalSquare += centred.toDouble() * centred.toDouble()
        }
        return normalizedRms(sqrt(totalSquare / waveform.size))
    }

    fun normalizedRms(rms: Double): Float {
        // RMS at or below one quantisation step counts as silence.
        if (!rms.isFinite() || rms <= QUANTIZATION_NOISE_FLOOR) return 0f
        // Example: rms 33 gives (33 - 1) / 127 ≈ 0.252, and its square root ≈ 0.50 makes quiet
        // speech visible.
        val normalized = ((rms - QUANTIZATION_NOISE_FLOOR) / (MAX_UNSIGNED_AMPLITUDE - 1.0)).coerceIn(0.0, 1.0)
        return sqrt(normalized).toFloat()
    }

    /**
     * -8,500 mB maps to 0 and -2,500 to 1; -5,500 gives 3,000 / 6,000 = 0.5.
     */
    fun fromMillibels(rmsMillibels: Int): Float =
        ((rmsMillibels.toDouble() - MIN_VISIBLE_MILLIBELS) /
            (MAX_VISIBLE_MILLIBELS - MIN_VISIBLE_MILLIBELS).toDouble()).coerceIn(0.0, 1.0).toFloat()
}
