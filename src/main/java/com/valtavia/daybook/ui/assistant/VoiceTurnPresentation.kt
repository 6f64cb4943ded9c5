/*
 * Maps each VoiceState to the turn label and accent color shown to the user. The when in
 * voiceTurnLabel covers every state; voiceTurnColor gives SPEAKING its own color and all other
 * states one shared color.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.ui.graphics.Color

internal fun voiceTurnLabel(state: VoiceState): String = when (state) {
    VoiceState.SPEAKING -> "AI가 말하고 있어요"
    VoiceState.LISTENING -> "말씀하세요"
    VoiceState.THINKING -> "생각하고 있어요"
    VoiceState.IDLE, VoiceState.STOPPED -> "마이크를 눌러 말씀하세요"
    VoiceState.PREPARING -> "마이크 준비 중"
    VoiceState.REQUESTING_PERMISSION -> "마이크 권한 확인 중"
    VoiceState.ERROR -> "다시 시도해 주세요"
}

private val AiSpeakingPurple = Color(0xFF7C3AED)

internal fun voiceTurnColor(state: VoiceState): Color = when (state) {
    VoiceState.SPEAKING -> AiSpeakingPurple
    else -> Color(0xFF1D4FD8)
}
