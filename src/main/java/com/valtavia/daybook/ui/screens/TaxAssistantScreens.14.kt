package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantRetryPolicy
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Sends a question, streams the answer into the streaming states, records the reply or the
// failure, and clears the in-flight state afterwards if this attempt is still the current one.
private fun submit(
    sharedSession: AssistantSharedSessionState?,
    scope: CoroutineScope,
    pending: MutableState<AssistantQueryRequest?>,
    attempt: MutableState<Int>,
    failedRequest: MutableState<AssistantQueryRequest?>,
    noticeText: MutableState<String?>,
    streamingAnswer: MutableState<String>,
    streamingSources: MutableState<List<AssistantSource>>,
    streamingCitedSources: MutableState<List<AssistantSource>?>,
    streamingPhase: MutableState<String?>,
    busy: MutableState<Boolean>,
    api: DaybookApi,
    activeChat: MutableState<AssistantChatSummary?>,
    turns: MutableState<List<AssistantTurn>>,
    question: MutableState<String>,
    observedSharedRevision: MutableIntState,
    configurationVersion: MutableState<Int?>,
    onAuthenticationRequired: (String) -> Unit,
    requestJob: MutableState<Job?>,
    historyJob: MutableState<Job?>,
    chatRows: MutableState<List<AssistantChatSummary>>,
    historyOpen: MutableState<Boolean>,
    statusLoading: MutableState<Boolean>,
    statusError: MutableState<String?>,
    status: MutableState<AssistantStatus?>,
    request: AssistantQueryRequest,
) {
    // Both the local pending request and the shared session flag block a second send, so one
    // question is never sent twice.
    if (pending.value != null || sharedSession?.requestInFlight == true) return
    // Each call takes a new generation number. Callbacks and cleanup compare against it, so a
    // superseded attempt cannot change the screen.
    val generation = attempt.value + 1
    attempt.value = generation
    pending.value = request
    sharedSession?.requestInFlight = true
    failedRequest.value = null
    noticeText.value = null
    streamingAnswer.value = ""
    streamingSources.value = emptyList()
    streamingCitedSources.value = null
    streamingPhase.value = "preparing"
    busy.value = true
    requestJob.value = scope.launch {
        try {
            val result = api.assistantQueryStream(request) { event ->
                if (attempt.value != generation || pending.value?.requestId != request.requestId) return@assistantQueryStream
                when (event.type) {
                    "status" -> streamingPhase.value = event.phase
                    "sources" -> streamingSources.value = event.sources
                    "token" -> streamingAnswer.value += event.token
                }
            }
            if (attempt.value != generation) return@launch
            val currentPending = pending.value
            // && binds tighter than ||, so the reply is also dropped when it belongs to a chat
            // other than the one now open. A request with no chatId passes this part.
            if (currentPending?.requestId != request.requestId || request.chatId != null && request.chatId != activeChat.value?.id) return@launch
            val storedQuestion = AssistantClarificationPolicy.displayText(request.question)
            turns.value = turns.value + AssistantTurn(storedQuestion, result)
            // The input is cleared only if it still holds this question. Text typed since then is
            // kept.
            if (question.value.trim() == storedQuestion) {
                question.value = ""
            }
            sharedSession?.recordConversationTurn(storedQuestion, result)
            sharedSession?.latestReply = result
            sharedSession?.pendingClarificationQuestion = request.question.takeIf { result.clarification != null }
            sharedSession?.pendingClarificationField = result.clarification?.field
            sharedSession?.pendingClarificationChatId = result.chatId
            sharedSession?.pendingClarificationRequestId = result.requestId
            // The bumped revision is marked as observed here, since this screen made the change
            // itself.
            sharedSession?.chatRevision = (sharedSession?.chatRevision ?: 0) + 1
            observedSharedRevision.intValue = sharedSession?.chatRevision ?: observedSharedRevision.intValue
            result.configurationVersion?.let { acceptConfigurationVersion(sharedSession, configurationVersion, activeChat, it) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // Authentication failures are handled before the generation check, so they clear state
            // even for stale attempts.
            if (clearForAuthentication(
                    sharedSession, onAuthenticationRequired, requestJob, historyJob, turns, chatRows,
                    activeChat, pending, failedRequest, historyOpen, cause,
                )
            ) return@launch
            if (attempt.value != generation || pending.value?.requestId != request.requestId) return@launch
            streamingCitedSources.value = null
            if (cause is ApiException && cause.status == 409 && cause.code == "ASSISTANT_CONFIGURATION_CHANGED") {
                if (activeChat.value == null) turns.value = emptyList()
                failedRequest.value = null
                noticeText.value = "관리자가 연결한 톡도큐 방 설정이 바뀌었습니다. 현재 대화는 읽을 수 있지만 이어 질문하려면 새 대화를 시작해 주세요."
                refreshStatus(
                    scope, api, statusLoading, statusError, status, sharedSession, configurationVersion,
                    activeChat, onAuthenticationRequired, requestJob, historyJob, turns, chatRows,
                    pending, failedRequest, historyOpen,
                )
            } else {
                // The question is restored only into an empty input, so newer text is not
                // overwritten.
                if (question.value.isBlank()) question.value = AssistantClarificationPolicy.displayText(request.question)
                // Retry is offered only when the policy allows the error code. Non-API errors pass
                // a null code.
                failedRequest.value = request.takeIf { AssistantRetryPolicy.sameRequestRetryAllowed((cause as? ApiException)?.code) }
                noticeText.value = taxError(cause)
            }
        } finally {
            // Only the attempt that is still current clears the in-flight state. Otherwise a late
            // finish would wipe the state of a newer request.
            if (attempt.value == generation && pending.value?.requestId == request.requestId) {
                pending.value = null
                requestJob.value = null
                streamingPhase.value = null
                sharedSession?.requestInFlight = false
            }
        }
    }
}
