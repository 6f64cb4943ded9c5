package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState

import kotlinx.coroutines.Job

// Cancelling stops the request the user is waiting on.
private class CancelPendingAction(
    private val sharedSession: AssistantSharedSessionState?,
    private val pendingState: MutableState<AssistantQueryRequest?>,
    private val attemptState: MutableState<Int>,
    private val requestJobState: MutableState<Job?>,
    private val streamingPhaseState: MutableState<String?>,
    private val streamingCitedSourcesState: MutableState<List<AssistantSource>>,
    private val failedState: MutableState<AssistantQueryRequest?>,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only the streaming phase and the cited sources are handed over. The streamed answer text
        // and the other source list are not passed, so this call cannot reset them.
        cancelPending(
            sharedSession = sharedSession,
            pendingState = pendingState,
            attemptState = attemptState,
            requestJobState = requestJobState,
            streamingPhaseState = streamingPhaseState,
            streamingCitedSourcesState = streamingCitedSourcesState,
            failedState = failedState,
            messageState = messageState
        )
    }
}
