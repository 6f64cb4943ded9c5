package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AppChatPrivacy
import com.valtavia.daybook.ui.assistant.AssistantModeSessionPolicy
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

// Send-text handler of the tax assistant screen. It keeps the question text, merges it with a
// pending clarification, and either sends it in the active chat or creates a new chat first.
private fun sendText(
    shared: AssistantSharedSessionState?,
    mode: AssistantPresentationMode,
    selectionController: AssistantChatController,
    scope: CoroutineScope,
    question: MutableState<String>,
    pendingRequest: MutableState<AssistantQueryRequest?>,
    isCreatingChat: MutableState<Boolean>,
    activeChat: MutableState<AssistantChatSummary?>,
    configurationVersion: MutableState<Int?>,
    message: MutableState<String?>,
    attempt: MutableState<Int>,
    failedRequest: MutableState<AssistantQueryRequest?>,
    streamingAnswer: MutableState<String>,
    streamingSources: MutableState<List<AssistantSource>>,
    streamingCitedSources: MutableState<List<AssistantSource>>,
    streamingPhase: MutableState<String?>,
    followLatest: MutableState<Boolean>,
    api: DaybookApi,
    turns: MutableState<List<AssistantTurn>>,
    observedSharedRevision: MutableIntState,
    onAuthenticationRequired: (String) -> Unit,
    requestJob: MutableState<Job?>,
    historyJob: MutableState<Job?>,
    chats: MutableState<List<AssistantChatSummary>>,
    historyOpen: MutableState<Boolean>,
    statusLoading: MutableState<Boolean>,
    statusError: MutableState<String?>,
    status: MutableState<AssistantStatus?>,
    draftChatId: MutableState<String?>,
    draftQuestion: MutableState<String?>,
    creationFailed: MutableState<Boolean>,
    text: String = question.value,
) {
    // The caller may pass text other than the field's value; store it first so sanitizing and the
    // kept input apply to that text.
    if (text != question.value) question.value = text
    // The sanitized text is written back, so the input field shows exactly what will be sent.
    question.value = AppChatPrivacy.safeQuestion(question.value)
    val trimmed = question.value.trim()
    // Blocks a second send while a query is pending or a chat is still being created.
    if (trimmed.isEmpty() || pendingRequest.value != null || isCreatingChat.value) return
    if (!AssistantModeSessionPolicy.canStartRequest(shared?.requestInFlight == true)) return
    val pendingQuestion = shared?.pendingClarificationQuestion
    // A pending clarification question is merged in only when the policy accepts the active chat
    // id against the clarification's chat id; otherwise null is passed.
    val merged = AssistantClarificationPolicy.merge(
        pendingQuestion.takeIf {
            AssistantModeSessionPolicy.mayMergeClarification(
                activeChat.value?.id,
                shared?.pendingClarificationChatId,
            )
        },
        shared?.pendingClarificationField,
        trimmed,
    )
    // Nothing is sent until a configuration version is known.
    val configuredVersion = configurationVersion.value
        ?: run {
            message.value = "도우미 설정을 확인한 뒤 다시 시도해 주세요."
            return
        }
    val existing = activeChat.value
    if (existing != null) {
        // A chat made under another configuration version cannot be continued; transient shared
        // state is dropped and the user must start a new chat.
        if (existing.configurationVersion != configuredVersion) {
            shared?.clearTransient()
            message.value = "이전 설정의 대화에는 이어 질문할 수 없습니다. 새 대화를 시작해 주세요."
            return
        }
        submit(
            shared, scope, pendingRequest, attempt, failedRequest, message, streamingAnswer,
            streamingSources, streamingCitedSources, streamingPhase, followLatest, api, activeChat,
            turns, question, observedSharedRevision, configurationVersion, onAuthenticationRequired,
            requestJob, historyJob, chats, historyOpen, statusLoading, statusError, status,
            AssistantQueryRequest(
                question = merged,
                history = emptyList(),
                configurationVersion = configuredVersion,
                chatId = existing.id,
                presentationMode = mode,
            ),
        )
        return
    }

    // A retry after a failed creation reuses the same draft id instead of generating a new one.
    val chatId = draftChatId.value ?: UUID.randomUUID().toString().also { draftChatId.value = it }
    draftQuestion.value = merged
    isCreatingChat.value = true
    creationFailed.value = false
    // The generation token lets a later selection make this creation's results stale.
    val selectionGeneration = selectionController.beginSelection()
    scope.launch {
        try {
            val created = api.createAssistantChat(chatId, configuredVersion)
            // Stale results are dropped so they cannot replace a chat the user has since selected.
            if (selectionController.accepts(selectionGeneration)) {
                selectActiveChat(shared, activeChat, created)
                shared?.clearTransient()
                draftChatId.value = null
                draftQuestion.value = null
                submit(
                    shared, scope, pendingRequest, attempt, failedRequest, message, streamingAnswer,
                    streamingSources, streamingCitedSources, streamingPhase, followLatest, api, activeChat,
                    turns, question, observedSharedRevision, configurationVersion, onAuthenticationRequired,
                    requestJob, historyJob, chats, historyOpen, statusLoading, statusError, status,
                    AssistantQueryRequest(
                        question = merged,
                        history = emptyList(),
                        configurationVersion = configuredVersion,
                        chatId = created.id,
                        presentationMode = mode,
                    ),
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation is not reported as a failed creation.
            throw cancellation
        } catch (error: Throwable) {
            val cleared = clearForAuthentication(
                shared,
                onAuthenticationRequired,
                requestJob,
                historyJob,
                turns,
                chats,
                activeChat,
                pendingRequest,
                failedRequest,
                historyOpen,
                error,
            )
            // When clearForAuthentication returns true, no creation error is shown.
            if (!cleared && selectionController.accepts(selectionGeneration)) {
                // The question and draft id are left in place so a retry resends the same input.
                message.value = "새 대화를 만들지 못했습니다. 입력은 그대로 두었으니 다시 시도해 주세요."
                creationFailed.value = true
            }
        } finally {
            // Reset only for the current generation; a newer selection owns the flag otherwise.
            if (selectionController.accepts(selectionGeneration)) {
                isCreatingChat.value = false
            }
        }
    }
}
