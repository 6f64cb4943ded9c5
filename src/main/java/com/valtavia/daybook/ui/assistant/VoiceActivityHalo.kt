/*
 * Draws a decorative ring of radial bars whose length and opacity follow a 0..1 audio level, shown
 * only while the assistant is listening or speaking. The composable picks the microphone or
 * playback level by state, sanitizes it and animates toward it. With motion disabled it draws a
 * static halo at zero energy instead.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bars are spaced evenly, 2π/28 radians apart.
 */
private const val HALO_BARS = 28

fun voiceHaloVisible(state: VoiceState): Boolean =
    state == VoiceState.LISTENING || state == VoiceState.SPEAKING

fun voiceHaloEnergy(
    state: VoiceState,
    inputLevel: Float,
    playbackLevel: Float,
    motionEnabled: Boolean = true,
): Float {
    // Reduced motion yields zero energy in every state, which leaves the bars at their minimum
    // length.
    if (!motionEnabled) return 0f
    return when (state) {
        VoiceState.LISTENING -> sanitizeVoiceLevel(inputLevel)
        VoiceState.SPEAKING -> sanitizeVoiceLevel(playbackLevel)
        else -> 0f
    }
}

// Non-finite levels (NaN, infinity) collapse to silence.
fun sanitizeVoiceLevel(level: Float): Float =
    if (abs(level) <= Float.MAX_VALUE) level.coerceIn(0f, 1f) else 0f

@Composable
fun VoiceActivityHalo(
    state: VoiceState,
    inputLevel: Float,
    motionEnabled: Boolean,
    modifier: Modifier = Modifier,
    playbackLevel: Float = 0f,
) {
    // Returning before any composable is emitted means nothing is drawn and no animation state is
    // kept.
    if (!voiceHaloVisible(state)) return

    if (!motionEnabled) {
        VoiceHaloCanvas(state = state, energy = 0f, modifier = modifier)
        return
    }

    // Keying on state throws away the running animation, so a new state starts at its own level
    // rather than sliding from the previous state's level.
    key(state) {
        val target = voiceHaloEnergy(state, inputLevel, playbackLevel)
        // Falling to silence takes 180 ms and any other change takes 90 ms, so the bars rise
        // quickly and settle more slowly.
        val energy by animateFloatAsState(
            targetValue = target,
            animationSpec = tween(
                durationMillis = if (target == 0f) 180 else 90,
                easing = LinearEasing,
            ),
            label = "voice audio envelope",
        )
        VoiceHaloCanvas(state = state, energy = energy, modifier = modifier)
    }
}

@Composable
private fun VoiceHaloCanvas(state: VoiceState, energy: Float, modifier: Modifier) {
    val tint = voiceTurnColor(state)
    // The empty semantics block hides the purely visual canvas from accessibility services.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        // All sizes scale with half the smaller side, so for a 200 px square the radius is 100,
        // bars start at 80 and grow from 2.3 to 16.1 px.
        val radius = size.minDimension / 2f
        val ringStart = radius * 0.80f
        val maxBarLength = radius * 0.138f
        val minBarLength = radius * 0.023f
        val strokeWidth = radius * 0.0185f

        repeat(HALO_BARS) { index ->
            val phase = (2.0 * PI * index / HALO_BARS).toFloat()
            // sin(4·phase) gives four lobes around the ring, mapped into 0.62..1.0; bar 0 gets
            // 0.81.
            val waveform = (((sin(phase * 4f) + 1f) / 2f) * 0.38f) + 0.62f
            val energizedLength = minBarLength + (maxBarLength * energy * waveform)
            val direction = Offset(cos(phase), sin(phase))
            val inner = center + (direction * ringStart)
            val outer = center + (direction * (ringStart + energizedLength))
            drawLine(
                color = tint.copy(alpha = 0.28f + (0.42f * energy)),
                start = inner,
                end = outer,
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }

        // A faint outline sits just beyond the bar bases, moving outward from 0.038 to 0.092 of
        // the radius as energy rises.
        drawCircle(
            color = tint.copy(alpha = 0.06f + (0.07f * energy)),
            radius = ringStart + (radius * (0.038f + (0.054f * energy))),
            style = Stroke(width = radius * 0.008f),
        )
    }
}
