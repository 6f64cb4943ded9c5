package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.voice.ServerVoiceRecorder
import com.valtavia.daybook.voice.StreamingSpeechController
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal suspend fun transcribeVoiceInput(
    api: DaybookApi,
    audio: ByteArray,
    attempt: Int,
    voiceInputAvailable: State<Boolean>,
    sharedSession: AssistantSharedSessionState,
    inputAttemptDelegate: MutableIntState,
    pendingVoiceQuestionDelegate: MutableState<String?>,
    autoListenCoordinator: VoiceAutoListenCoordinator,
    recorder: ServerVoiceRecorder,
    controller: StreamingSpeechController,
    onAuthenticationRequired: (String) -> Unit,
    stateDelegate: MutableState<VoiceState>,
    detailDelegate: MutableState<String>,
    inputBusyDelegate: MutableState<Boolean>,
    inputJobDelegate: MutableState<Job?>,
) {
    try {
        val text = api
            .transcribeVoice(UUID.randomUUID().toString(), audio)
            .text
        if (inputAttemptDelegate.intValue == attempt && voiceInputAvailable.value) {
            sharedSession.setVoiceTranscript(text)
            pendingVoiceQuestionDelegate.value = text
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        if (inputAttemptDelegate.intValue == attempt && voiceInputAvailable.value) {
            voiceInputError(
                autoListenCoordinator,
                recorder,
                controller,
                sharedSession,
                onAuthenticationRequired,
                stateDelegate,
                detailDelegate,
                error,
            )
        }
    } finally {
        audio.fill(0)
        if (inputAttemptDelegate.intValue == attempt) {
            inputBusyDelegate.value = false
            sharedSession.setRequestInFlight(false)
            inputJobDelegate.value = null
        }
    }
}
