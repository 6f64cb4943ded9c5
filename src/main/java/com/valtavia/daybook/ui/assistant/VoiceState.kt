/*
 * Phases of the voice assistant, from permission through listening to speaking.
 */
package com.valtavia.daybook.ui.assistant

enum class VoiceState {
    IDLE,
    REQUESTING_PERMISSION,
    PREPARING,
    LISTENING,
    THINKING,
    SPEAKING,
    ERROR,
    STOPPED,
}
