package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.valtavia.daybook.voice.ServerVoiceRecorder
import com.valtavia.daybook.voice.StreamingSpeechController
import kotlinx.coroutines.Job

class VoiceAssistantDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recorder: ServerVoiceRecorder,
    private val controller: StreamingSpeechController,
    private val autoListenCoordinator: VoiceAutoListenCoordinator,
    private val sharedSession: AssistantSharedSessionState,
    private val inputAttemptDelegate: MutableIntState,
    private val inputJobDelegate: MutableState<Job?>,
    private val voiceInputLevelDelegate: MutableFloatState,
    private val pendingAudioDelegate: MutableState<ByteArray?>,
    private val pendingVoiceQuestionDelegate: MutableState<String?>,
    private val inputBusyDelegate: MutableState<Boolean>,
    private val stateDelegate: MutableState<VoiceState>,
    private val detailDelegate: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        cancelVoiceInput(
            autoListenCoordinator,
            recorder,
            sharedSession,
            inputAttemptDelegate,
            inputJobDelegate,
            voiceInputLevelDelegate,
            pendingAudioDelegate,
            pendingVoiceQuestionDelegate,
            inputBusyDelegate,
            stateDelegate,
            detailDelegate,
            false,
        )
        recorder.close()
        controller.close()
    }
}
