package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.valtavia.daybook.voice.ChatAnswerSpeech

/**
 * Undoes the effect's setup when it leaves composition by detaching the lifecycle observer and
 * closing the answer speech.
 */
class AssistantScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val speech: ChatAnswerSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        speech.close()
    }
}
