package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Screen-level helpers for the tax assistant: cancelling a pending question
// and loading the chat history list.

private fun cancelPending(
    sharedState: AssistantSharedSessionState?,
    pendingRequest: MutableState<AssistantQueryRequest?>,
    requestGeneration: MutableState<Int>,
    requestJob: MutableState<Job?>,
    requestId: MutableState<String?>,
    sources: MutableState<List<AssistantSource>?>,
    failedRequest: MutableState<AssistantQueryRequest?>,
    errorMessage: MutableState<String?>,
) {
    val request = pendingRequest.value ?: return
    // The generation is bumped before the job is cancelled, so any work still tagged with the
    // older generation can be told apart.
    requestGeneration.value += 1
    requestJob.value?.cancel()
    pendingRequest.value = null
    requestJob.value = null
    sharedState?.requestInFlight = false
    requestId.value = null
    sources.value = null
    // The cancelled request is kept as the failed one so a retry sends the same request.
    failedRequest.value = request
    errorMessage.value = "질문 전송을 중단했습니다. 입력은 유지되며 같은 요청으로 다시 시도할 수 있습니다."
}

private fun loadChats(
    controller: AssistantChatController,
    scope: CoroutineScope,
    loadingChats: MutableState<Boolean>,
    chatError: MutableState<String?>,
    retryLoadChats: MutableState<() -> Unit>,
    api: DaybookApi,
    cursor: MutableState<String?>,
    loadedSessions: MutableState<List<AssistantChatSummary>>,
    sharedState: AssistantSharedSessionState?,
    handleAuthFailure: (String) -> Unit,
    requestJob: MutableState<Job?>,
    chatsJob: MutableState<Job?>,
    messages: MutableState<List<AssistantTurn>>,
    selectedChat: MutableState<AssistantChatSummary?>,
    pendingRequest: MutableState<AssistantQueryRequest?>,
    failedRequest: MutableState<AssistantQueryRequest?>,
    historyOpen: MutableState<Boolean>,
    append: Boolean = false,
) {
    // A call made while a load is running is dropped, not queued.
    if (loadingChats.value) return
    val generation = controller.beginSelection()
    loadingChats.value = true
    chatError.value = null
    // The retry reuses this call's append flag, so it reloads the same kind of page.
    retryLoadChats.value = { loadChats(controller, scope, loadingChats, chatError, retryLoadChats, api, cursor, loadedSessions, sharedState, handleAuthFailure, requestJob, chatsJob, messages, selectedChat, pendingRequest, failedRequest, historyOpen, append) }
    chatsJob.value = scope.launch {
        try {
            // The cursor is only sent when appending the next page.
            val cursorForPage = cursor.value.takeIf { append }
            val response = api.assistantChats(cursorForPage)
            if (controller.accepts(generation)) {
                // Appending [a, b] with page [b, c] gives [a, b, b, c], which the next step
                // reduces to [a, b, c].
                val nextItems = if (append) loadedSessions.value + response.chats else response.chats
                // Keep the first occurrence of each chat when pages overlap.
                val deduplicated = nextItems.distinctBy(AssistantChatSummary::id)
                loadedSessions.value = deduplicated
                cursor.value = response.nextCursor
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (!clearForAuthentication(
                    sharedState,
                    handleAuthFailure,
                    requestJob,
                    chatsJob,
                    messages,
                    loadedSessions,
                    selectedChat,
                    pendingRequest,
                    failedRequest,
                    historyOpen,
                    error,
                )
            ) {
                if (controller.accepts(generation)) {
                    chatError.value = "대화 기록을 불러오지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
                }
            }
        } finally {
            // Only a still-accepted generation clears the flag, because a newer load may own it.
            if (controller.accepts(generation)) {
                loadingChats.value = false
            }
        }
    }
}
