package com.valtavia.daybook.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ChatDocumentIntentPolicy
import com.valtavia.daybook.ui.assistant.ChatDocumentKind
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Routes one send. The document path is taken when a document is selected or a review is active.
 * Otherwise the text goes out as a plain question.
 */
private fun assistantScreenSend(
    busy: Boolean,
    receiptChatController: ReceiptChatController?,
    prefs: SharedPreferences,
    receiptActionKey: String?,
    question: MutableState<String>,
    pendingRequest: MutableState<AssistantQueryRequest?>,
    creatingChat: MutableState<Boolean>,
    requestInFlight: MutableState<Boolean>,
    sharedSession: AssistantSharedSessionState?,
    displayMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    activeChat: MutableState<AssistantChatSummary?>,
    configurationVersion: MutableState<Int?>,
    actionMessage: MutableState<String?>,
    completedAttempts: MutableState<Int>,
    failedAttemptForReport: MutableState<AssistantQueryRequest?>,
    streamingAnswer: MutableState<String?>,
    streamingSources: MutableState<List<AssistantSource>?>,
    streamingCitedSources: MutableState<List<AssistantSource>?>,
    streamingPhase: MutableState<String?>,
    followLatest: MutableState<Boolean>,
    api: DaybookApi,
    turns: MutableState<List<AssistantTurn>>,
    observedSharedSessionRevision: MutableIntState,
    onAuthenticationRequired: (String) -> Unit,
    chatsLoadJob: MutableState<Job?>,
    historyLoadJob: MutableState<Job?>,
    chats: MutableState<List<AssistantChatSummary>>,
    historyOpen: MutableState<Boolean>,
    statusLoading: MutableState<Boolean>,
    statusError: MutableState<String?>,
    status: MutableState<AssistantStatus?>,
    draftListChatId: MutableState<String?>,
    draftQuestion: MutableState<String>,
    draftListCreationFailed: MutableState<Boolean>,
    pendingAskDraft: MutableState<String?>,
    pendingReceiptDraft: MutableState<String?>,
    pendingDocumentKind: MutableState<ChatDocumentKind?>,
    text: String,
    skipReceiptConsentCheck: Boolean,
    preferredDocumentKind: ChatDocumentKind?,
) {
    // A pending request blocks a second send, so a double tap cannot queue two queries.
    if (busy || pendingRequest.value != null) return
    if (creatingChat.value || requestInFlight.value) return

    if (receiptChatController != null &&
        (receiptChatController.selected != null || receiptChatController.hasActiveReview)
    ) {
        val selectedReceipt = receiptChatController.selected
        // Creating a chat below needs configurationVersion. Without it a selected document is not
        // sent: the status refresh runs and the user must send again. The text is not kept as a
        // draft.
        if (selectedReceipt != null &&
            configurationVersion.value == null
        ) {
            actionMessage.value = "도우미 연결 상태를 확인한 뒤 문서를 보낼 수 있어요."
            assistantScreenRefreshStatus(
                scope,
                api,
                statusLoading,
                statusError,
                status,
                sharedSession,
                configurationVersion,
                activeChat,
                onAuthenticationRequired,
                chatsLoadJob,
                historyLoadJob,
                turns,
                chats,
                pendingRequest,
                failedAttemptForReport,
                historyOpen,
            )
            return
        }

        // With no selection (only an active review) or no business, the kind is always RECEIPT.
        // Otherwise an explicit preferredDocumentKind wins over classifying the text.
        val inferredKind = if (selectedReceipt == null || receiptChatController.business == null) {
            ChatDocumentKind.RECEIPT
        } else {
            preferredDocumentKind ?: ChatDocumentIntentPolicy.classify(text)
        }
        // An ASK about a selected document is parked in pendingAskDraft and nothing is sent here.
        if (selectedReceipt != null && inferredKind == ChatDocumentKind.ASK) {
            pendingAskDraft.value = text
            return
        }
        // Consent is read only when a document is selected and the check is not skipped.
        // requireNotNull throws if receiptActionKey is null at that point.
        if (selectedReceipt != null && !skipReceiptConsentCheck &&
            !prefs.getBoolean(requireNotNull(receiptActionKey), false)
        ) {
            // Text and kind are kept together so the send can resume with the same kind once
            // consent is given.
            pendingReceiptDraft.value = text
            pendingDocumentKind.value = inferredKind
            return
        }

        assistantScreenReceiptAction(
            busy,
            receiptChatController,
            sharedSession,
            pendingRequest,
            requestInFlight,
            onAuthenticationRequired,
            activeChat,
            api,
        ) {
            // This reads the controller's current selection, not the selectedReceipt captured
            // above.
            if (receiptChatController.selected == null) {
                // 선택된 문서가 없으면 후속 문서로 처리하고, 처리되지 않으면 일반 질문으로 보낸다.
                if (receiptChatController.followUpDocument(text)) {
                    question.value = ""
                    actionMessage.value = null
                    followLatest.value = true
                } else {
                    // The shared in-flight flag is cleared before falling back to a plain text
                    // send.
                    sharedSession?.requestInFlight = false
                    assistantScreenSendText(
                        sharedSession = sharedSession,
                        displayMode = displayMode,
                        chatController = chatController,
                        scope = scope,
                        question = question,
                        pendingRequest = pendingRequest,
                        creatingChat = creatingChat,
                        activeChat = activeChat,
                        configurationVersion = configurationVersion,
                        actionMessage = actionMessage,
                        completedAttempts = completedAttempts,
                        failedAttemptForReport = failedAttemptForReport,
                        streamingAnswer = streamingAnswer,
                        streamingSources = streamingSources,
                        streamingCitedSources = streamingCitedSources,
                        streamingPhase = streamingPhase,
                        followLatest = followLatest,
                        api = api,
                        turns = turns,
                        observedSharedSessionRevision = observedSharedSessionRevision,
                        onAuthenticationRequired = onAuthenticationRequired,
                        chatsLoadJob = chatsLoadJob,
                        historyLoadJob = historyLoadJob,
                        chats = chats,
                        historyOpen = historyOpen,
                        statusLoading = statusLoading,
                        statusError = statusError,
                        status = status,
                        draftListChatId = draftListChatId,
                        draftQuestion = draftQuestion,
                        draftListCreationFailed = draftListCreationFailed,
                        text = text,
                    )
                }
            } else {
                // 활성 대화가 없으면 새 대화를 만든 뒤 그 대화로 문서를 보낸다.
                val targetChat = activeChat.value ?: run {
                    val clientChatId = UUID.randomUUID().toString()
                    // The earlier guard only ensured configurationVersion when a document was
                    // selected at entry; if it is still null here, requireNotNull throws.
                    val created = api.createAssistantChat(
                        clientChatId,
                        requireNotNull(configurationVersion.value),
                    )
                    assistantScreenSelectActiveChat(sharedSession, activeChat, created)
                    // Transient session state is cleared after the new chat becomes active, so the
                    // previous chat's state does not carry into it.
                    sharedSession?.clearTransient()
                    created
                }
                // The input is cleared and the view follows the latest turn before the document is
                // dispatched.
                question.value = ""
                actionMessage.value = null
                followLatest.value = true
                if (inferredKind == ChatDocumentKind.BUSINESS_REGISTRATION) {
                    receiptChatController.sendBusinessRegistration(targetChat.id, text.trim())
                } else {
                    receiptChatController.sendPhoto(targetChat.id, text.trim())
                }
            }
        }
        // This return keeps the document path from also sending the text as a question.
        return
    }

    assistantScreenSendText(
        sharedSession = sharedSession,
        displayMode = displayMode,
        chatController = chatController,
        scope = scope,
        question = question,
        pendingRequest = pendingRequest,
        creatingChat = creatingChat,
        activeChat = activeChat,
        configurationVersion = configurationVersion,
        actionMessage = actionMessage,
        completedAttempts = completedAttempts,
        failedAttemptForReport = failedAttemptForReport,
        streamingAnswer = streamingAnswer,
        streamingSources = streamingSources,
        streamingCitedSources = streamingCitedSources,
        streamingPhase = streamingPhase,
        followLatest = followLatest,
        api = api,
        turns = turns,
        observedSharedSessionRevision = observedSharedSessionRevision,
        onAuthenticationRequired = onAuthenticationRequired,
        chatsLoadJob = chatsLoadJob,
        historyLoadJob = historyLoadJob,
        chats = chats,
        historyOpen = historyOpen,
        statusLoading = statusLoading,
        statusError = statusError,
        status = status,
        draftListChatId = draftListChatId,
        draftQuestion = draftQuestion,
        draftListCreationFailed = draftListCreationFailed,
        text = text,
    )
}

/**
 * Resets the screen to an empty chat, unless a request, chat creation or shared stream is still
 * running.
 */
internal fun assistantScreenBeginNewChat(
    busy: Boolean,
    sharedSession: AssistantSharedSessionState?,
    chatController: AssistantChatController,
    pendingRequest: MutableState<AssistantQueryRequest?>,
    creatingChat: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
    requestJob: MutableState<Job?>,
    historyOpen: MutableState<Boolean>,
    statusError: MutableState<String?>,
    pendingAction: MutableState<(() -> Unit)?>,
    turns: MutableState<List<AssistantTurn>>,
    activeChat: MutableState<AssistantChatSummary?>,
    streamingAnswer: MutableState<String?>,
    failedAttemptForReport: MutableState<AssistantQueryRequest?>,
    streamingSources: MutableState<List<AssistantSource>?>,
    draftListChatId: MutableState<String?>,
    draftQuestion: MutableState<String?>,
    draftListCreationFailed: MutableState<Boolean>,
) {
    // The local pending request counts as busy even when the caller's busy flag is false.
    val localBusy = pendingRequest.value != null
    val sharedStreaming = sharedSession?.requestInFlight == true
    // Refusals are silent except while the shared session is streaming an answer.
    if (!AssistantChatRefreshPolicy.canChangeChat(localBusy || busy, creatingChat.value, sharedStreaming)) {
        // 공유 세션이 답변을 받는 중일 때만 안내한다.
        if (sharedStreaming) {
            actionMessage.value = "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요."
        }
        return
    }
    chatController.beginNewChat()
    // The running request job is cancelled before turns and streaming state are reset.
    requestJob.value?.cancel()
    historyOpen.value = false
    statusError.value = null
    pendingAction.value = null
    turns.value = emptyList()
    // The active chat is set to null before transient shared state is cleared.
    assistantScreenSelectActiveChat(sharedSession, activeChat, null)
    sharedSession?.clearTransient()
    streamingAnswer.value = null
    failedAttemptForReport.value = null
    actionMessage.value = null
    streamingSources.value = null
    // Draft fields are reset so no draft from the previous chat survives into the new one.
    draftListChatId.value = null
    draftQuestion.value = null
    draftListCreationFailed.value = false
}
