package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStreamEvent

/**
 * Applies stream events for one attempt and request. currentAttempt and request are fixed at
 * creation and checked against the live attempt and pending states.
 */
internal class AssistantAnswerCollector(
    private val currentAttempt: Int,
    private val request: AssistantQueryRequest,
    private val attempt: MutableState<Int>,
    private val pending: MutableState<AssistantQueryRequest?>,
    private val streamingPhase: MutableState<String>,
    private val streamingSources: MutableState<List<AssistantSource>>,
    private val streamingAnswer: MutableState<String>,
) : suspend (AssistantStreamEvent) -> Unit {
    override suspend fun invoke(event: AssistantStreamEvent) {
        // Events from a superseded attempt or a request that is no longer pending are ignored.
        if (attempt.value != currentAttempt) return
        if (pending.value?.requestId != request.requestId) return
        // Status and Sources replace the previous value, while Delta text is appended in arrival
        // order to build the answer.
        when (event) {
            is AssistantStreamEvent.Status -> streamingPhase.value = event.phase
            is AssistantStreamEvent.Sources -> streamingSources.value = event.sources
            is AssistantStreamEvent.Delta -> streamingAnswer.value = streamingAnswer.value + event.text
        }
    }
}
