package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.voice.ChatAnswerSpeech

// Pressing a speaker speaks its turn, or stops the turn that is currently playing.
private class SpeakToggleAction(
    private val key: String,
    private val speech: ChatAnswerSpeech,
    private val turn: AssistantTurn,
    private val speakingKeyState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only a key equal to the speaking key stops playback; any other key starts this turn's
        // answer.
        if (speakingKeyState.value == key) {
            speech.stop()
        } else {
            speech.speak(key, turn.reply.answer)
        }
    }
}
