package com.valtavia.daybook.voice

/**
 * The phases a recognition session passes through.
 */
enum class RecognitionSessionPhase {
    START_REQUESTED,
    READY_FOR_SPEECH,
    SPEECH_STARTED
}
