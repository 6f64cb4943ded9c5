/*
 * Holds the voice state, busy flags and transcript to apply on cancellation.
 */
package com.valtavia.daybook.ui.assistant

internal data class VoiceRequestCancellation(
    val state: VoiceState,
    val busy: Boolean,
    val requestInFlight: Boolean,
    val transcript: String
)
