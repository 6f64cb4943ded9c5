package com.valtavia.daybook.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantQuickQuestions
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ChatDocumentKind
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import kotlinx.coroutines.CoroutineScope

// Lazy-list item contents of the assistant screen and the click handlers they use.

// The asked question, the streamed answer (or the current phase while nothing has arrived yet)
// and a button that resets the chat.
@Composable
private fun LazyItemScope.assistantStreamItem(
    request: AssistantQueryRequest,
    handler: UriHandler,
    session: AssistantSharedSessionState,
    streamTextState: MutableState<String>,
    streamPhaseState: MutableState<String>,
    streamSourcesState: MutableState<List<AssistantSource>>,
    citedSourcesState: MutableState<List<AssistantSource>>,
    newChatState1: MutableState<*>,
    newChatState2: MutableState<*>,
    newChatState3: MutableState<*>,
    newChatState4: MutableState<*>,
    newChatState5: MutableState<*>,
) {
    // The question is shown through displayText, not as the raw request text.
    AssistantBubble(
        fromUser = true,
        text = AssistantClarificationPolicy.displayText(request.question),
    )
    // Whitespace-only text counts as nothing received yet, so the phase label stays until visible
    // text arrives.
    if (streamTextState.value.isBlank()) {
        AssistantBubble(
            fromUser = false,
            text = assistantStreamPhaseLabel(streamPhaseState.value),
        )
    } else {
        // Link failures are ignored, as in openSafeUri. The citation callback keeps only the
        // streamed sources whose citationId is among the reported ids.
        AssistantMarkdownBubble(
            streamTextState.value,
            streamSourcesState.value,
            { safe -> runCatching { handler.openUri(safe) } },
            { ids ->
                val cited = streamSourcesState.value.filter { source -> source.citationId in ids }
                // When none of the reported ids match a streamed source, the previous cited list
                // is kept, not cleared.
                if (cited.isNotEmpty()) citedSourcesState.value = cited
            },
        )
    }
    // Resets the chat through the session and the given states, including this stream's phase and
    // cited sources.
    TextButton(
        onClick = {
            assistantNewChat(
                session,
                newChatState1,
                newChatState2,
                newChatState3,
                streamPhaseState,
                citedSourcesState,
                newChatState4,
                newChatState5,
            )
        },
    ) { Text("새 채팅") }
}

// A highlighted assistant reply with a button to resubmit the pending request and,
// when a retry is available, a button that sends again without a new question.
@Composable
private fun LazyItemScope.assistantQuickReplyItem(
    text: String,
    receiptMode: Boolean,
    receiptController: ReceiptChatController,
    preferences: SharedPreferences,
    preferenceKey: String?,
    chatState5: MutableState<*>,
    chatState6: MutableState<*>,
    chatState7: MutableState<*>,
    chatState8: MutableState<*>,
    session: AssistantSharedSessionState,
    presentationMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    chatState13: MutableState<*>,
    chatState14: MutableState<*>,
    chatState15: MutableState<*>,
    chatState16: MutableState<*>,
    pendingRequestState: MutableState<AssistantQueryRequest?>,
    chatState18: MutableState<*>,
    chatState19: MutableState<*>,
    chatState20: MutableState<*>,
    chatState21: MutableState<*>,
    chatState22: MutableState<*>,
    api: DaybookApi,
    chatState24: MutableState<*>,
    chatCounterState: MutableIntState,
    onRequestSuccess: (Boolean) -> Unit,
    chatState27: MutableState<*>,
    chatState28: MutableState<*>,
    chatState29: MutableState<*>,
    chatState30: MutableState<*>,
    chatState31: MutableState<*>,
    chatState32: MutableState<*>,
    chatState33: MutableState<*>,
    chatState34: MutableState<*>,
    chatState35: MutableState<*>,
    retryAvailableState: MutableState<Boolean>,
    documentPromptState: MutableState<String?>,
    archivePromptState: MutableState<String?>,
    documentKindState: MutableState<ChatDocumentKind>,
) {
    AssistantBubble(
        fromUser = false,
        text = text,
        highlighted = true,
    )
    // Shown only while a request is pending. The request read here is the one resubmitted when the
    // button is clicked.
    pendingRequestState.value?.let { request ->
        TextButton(
            onClick = {
                assistantSubmit(
                    session, scope, chatState6, chatState16, pendingRequestState, chatState15,
                    chatState18, chatState19, chatState20, chatState21, chatState22,
                    api, chatState13, chatState24, chatState5, chatCounterState, chatState14, onRequestSuccess,
                    chatState27, chatState28, chatState29, chatState30, chatState31, chatState32, chatState33,
                    request,
                )
            },
        ) { Text("다시 질문 준비") }
    }
    // Shown only while retryAvailableState is true. Unlike the quick questions, no question
    // argument is passed here.
    if (retryAvailableState.value) {
        TextButton(
            onClick = {
                assistantSend(
                    receiptMode, receiptController, preferences, preferenceKey,
                    chatState5, chatState6, chatState7, chatState8,
                    session, presentationMode, chatController, scope,
                    chatState13, chatState14, chatState15, chatState16, pendingRequestState,
                    chatState18, chatState19, chatState20, chatState21, chatState22,
                    api, chatState24, chatCounterState, onRequestSuccess,
                    chatState27, chatState28, chatState29, chatState30, chatState31,
                    chatState32, chatState33, chatState34, chatState35,
                    retryAvailableState, documentPromptState, archivePromptState, documentKindState,
                )
            },
        ) { Text("직접 적용") }
    }
}

// Suggested questions; tapping one sends it as a new question.
@Composable
private fun LazyItemScope.assistantQuickQuestionsItem(
    questions: List<String>,
    enabled: Boolean,
    receiptMode: Boolean,
    receiptController: ReceiptChatController,
    preferences: SharedPreferences,
    preferenceKey: String?,
    chatState5: MutableState<*>,
    chatState6: MutableState<*>,
    chatState7: MutableState<*>,
    chatState8: MutableState<*>,
    session: AssistantSharedSessionState,
    presentationMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    chatState13: MutableState<*>,
    chatState14: MutableState<*>,
    chatState15: MutableState<*>,
    chatState16: MutableState<*>,
    pendingRequestState: MutableState<AssistantQueryRequest?>,
    chatState18: MutableState<*>,
    chatState19: MutableState<*>,
    chatState20: MutableState<*>,
    chatState21: MutableState<*>,
    chatState22: MutableState<*>,
    api: DaybookApi,
    chatState24: MutableState<*>,
    chatCounterState: MutableIntState,
    onRequestSuccess: (Boolean) -> Unit,
    chatState27: MutableState<*>,
    chatState28: MutableState<*>,
    chatState29: MutableState<*>,
    chatState30: MutableState<*>,
    chatState31: MutableState<*>,
    chatState32: MutableState<*>,
    chatState33: MutableState<*>,
    chatState34: MutableState<*>,
    chatState35: MutableState<*>,
    retryAvailableState: MutableState<Boolean>,
    documentPromptState: MutableState<String?>,
    archivePromptState: MutableState<String?>,
    documentKindState: MutableState<ChatDocumentKind>,
) {
    // Whether tapping works is left to AssistantQuickQuestions through enabled. Each tap sends the
    // tapped text as the question.
    AssistantQuickQuestions(
        questions,
        enabled,
        { question ->
            assistantSend(
                receiptMode, receiptController, preferences, preferenceKey,
                chatState5, chatState6, chatState7, chatState8,
                session, presentationMode, chatController, scope,
                chatState13, chatState14, chatState15, chatState16, pendingRequestState,
                chatState18, chatState19, chatState20, chatState21, chatState22,
                api, chatState24, chatCounterState, onRequestSuccess,
                chatState27, chatState28, chatState29, chatState30, chatState31,
                chatState32, chatState33, chatState34, chatState35,
                retryAvailableState, documentPromptState, archivePromptState, documentKindState,
                question,
            )
        },
    )
}

// Opening a link must never crash the screen, so failures are ignored.
private fun openSafeUri(
    handler: androidx.compose.ui.platform.UriHandler,
    safeUriString: String,
) {
    runCatching { handler.openUri(safeUriString) }
}

/**
 * Passes the current summary's id, or null when summaryState holds no summary.
 */
private fun startReceiptImport(
    receiptController: ReceiptChatController,
    summaryState: MutableState<AssistantChatSummary?>,
) {
    receiptController.launchPhotoImport(summaryState.value?.id)
}

// Remembers the archive choice, closes the prompt and sends the question for archiving.
private fun confirmArchiveAndSend(
    question: String?,
    receiptMode: Boolean,
    receiptController: ReceiptChatController,
    preferences: SharedPreferences,
    preferenceKey: String?,
    chatState5: MutableState<*>,
    chatState6: MutableState<*>,
    chatState7: MutableState<*>,
    chatState8: MutableState<*>,
    session: AssistantSharedSessionState,
    presentationMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    chatState13: MutableState<*>,
    chatState14: MutableState<*>,
    chatState15: MutableState<*>,
    chatState16: MutableState<*>,
    pendingRequestState: MutableState<AssistantQueryRequest?>,
    chatState18: MutableState<*>,
    chatState19: MutableState<*>,
    chatState20: MutableState<*>,
    chatState21: MutableState<*>,
    chatState22: MutableState<*>,
    api: DaybookApi,
    chatState24: MutableState<*>,
    chatCounterState: MutableIntState,
    onRequestSuccess: (Boolean) -> Unit,
    chatState27: MutableState<*>,
    chatState28: MutableState<*>,
    chatState29: MutableState<*>,
    chatState30: MutableState<*>,
    chatState31: MutableState<*>,
    chatState32: MutableState<*>,
    chatState33: MutableState<*>,
    chatState34: MutableState<*>,
    chatState35: MutableState<*>,
    retryAvailableState: MutableState<Boolean>,
    documentPromptState: MutableState<String?>,
    archivePromptState: MutableState<String?>,
    documentKindState: MutableState<ChatDocumentKind>,
) {
    // requireNotNull throws IllegalArgumentException when preferenceKey is null, so this path must
    // only be reached with a key set. The choice is saved before sending, so it stays saved even
    // if the send fails. apply() writes it in the background.
    preferences.edit().putBoolean(requireNotNull(preferenceKey), true).apply()
    // Cleared after the choice is stored and before sending, so the prompt does not reappear while
    // the request runs.
    archivePromptState.value = null
    // The document kind is read from documentKindState at the moment of confirming, and the
    // nullable question is passed on as given.
    assistantSend(
        receiptMode, receiptController, preferences, preferenceKey,
        chatState5, chatState6, chatState7, chatState8,
        session, presentationMode, chatController, scope,
        chatState13, chatState14, chatState15, chatState16, pendingRequestState,
        chatState18, chatState19, chatState20, chatState21, chatState22,
        api, chatState24, chatCounterState, onRequestSuccess,
        chatState27, chatState28, chatState29, chatState30, chatState31,
        chatState32, chatState33, chatState34, chatState35,
        retryAvailableState, documentPromptState, archivePromptState, documentKindState,
        question, true, documentKindState.value,
    )
}

/**
 * Closes the document prompt and sends the question as a business registration. The kind is fixed
 * here, not read from documentKindState.
 */
private fun sendAsBusinessRegistration(
    question: String,
    receiptMode: Boolean,
    receiptController: ReceiptChatController,
    preferences: SharedPreferences,
    preferenceKey: String?,
    chatState5: MutableState<*>,
    chatState6: MutableState<*>,
    chatState7: MutableState<*>,
    chatState8: MutableState<*>,
    session: AssistantSharedSessionState,
    presentationMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    chatState13: MutableState<*>,
    chatState14: MutableState<*>,
    chatState15: MutableState<*>,
    chatState16: MutableState<*>,
    pendingRequestState: MutableState<AssistantQueryRequest?>,
    chatState18: MutableState<*>,
    chatState19: MutableState<*>,
    chatState20: MutableState<*>,
    chatState21: MutableState<*>,
    chatState22: MutableState<*>,
    api: DaybookApi,
    chatState24: MutableState<*>,
    chatCounterState: MutableIntState,
    onRequestSuccess: (Boolean) -> Unit,
    chatState27: MutableState<*>,
    chatState28: MutableState<*>,
    chatState29: MutableState<*>,
    chatState30: MutableState<*>,
    chatState31: MutableState<*>,
    chatState32: MutableState<*>,
    chatState33: MutableState<*>,
    chatState34: MutableState<*>,
    chatState35: MutableState<*>,
    retryAvailableState: MutableState<Boolean>,
    documentPromptState: MutableState<String?>,
    archivePromptState: MutableState<String?>,
    documentKindState: MutableState<ChatDocumentKind>,
) {
    // Cleared before assistantSend runs, so the prompt is already closed if the send fails or
    // throws.
    documentPromptState.value = null
    assistantSend(
        receiptMode, receiptController, preferences, preferenceKey,
        chatState5, chatState6, chatState7, chatState8,
        session, presentationMode, chatController, scope,
        chatState13, chatState14, chatState15, chatState16, pendingRequestState,
        chatState18, chatState19, chatState20, chatState21, chatState22,
        api, chatState24, chatCounterState, onRequestSuccess,
        chatState27, chatState28, chatState29, chatState30, chatState31,
        chatState32, chatState33, chatState34, chatState35,
        retryAvailableState, documentPromptState, archivePromptState, documentKindState,
        question,
        documentKind = ChatDocumentKind.BUSINESS_REGISTRATION,
    )
}

/**
 * Closes the document prompt and sends the question as a receipt. The kind is fixed here, not read
 * from documentKindState.
 */
private fun sendAsReceipt(
    question: String,
    receiptMode: Boolean,
    receiptController: ReceiptChatController,
    preferences: SharedPreferences,
    preferenceKey: String?,
    chatState5: MutableState<*>,
    chatState6: MutableState<*>,
    chatState7: MutableState<*>,
    chatState8: MutableState<*>,
    session: AssistantSharedSessionState,
    presentationMode: AssistantPresentationMode,
    chatController: AssistantChatController,
    scope: CoroutineScope,
    chatState13: MutableState<*>,
    chatState14: MutableState<*>,
    chatState15: MutableState<*>,
    chatState16: MutableState<*>,
    pendingRequestState: MutableState<AssistantQueryRequest?>,
    chatState18: MutableState<*>,
    chatState19: MutableState<*>,
    chatState20: MutableState<*>,
    chatState21: MutableState<*>,
    chatState22: MutableState<*>,
    api: DaybookApi,
    chatState24: MutableState<*>,
    chatCounterState: MutableIntState,
    onRequestSuccess: (Boolean) -> Unit,
    chatState27: MutableState<*>,
    chatState28: MutableState<*>,
    chatState29: MutableState<*>,
    chatState30: MutableState<*>,
    chatState31: MutableState<*>,
    chatState32: MutableState<*>,
    chatState33: MutableState<*>,
    chatState34: MutableState<*>,
    chatState35: MutableState<*>,
    retryAvailableState: MutableState<Boolean>,
    documentPromptState: MutableState<String?>,
    archivePromptState: MutableState<String?>,
    documentKindState: MutableState<ChatDocumentKind>,
) {
    // Cleared before assistantSend runs, so the prompt is already closed if the send fails or
    // throws.
    documentPromptState.value = null
    assistantSend(
        receiptMode, receiptController, preferences, preferenceKey,
        chatState5, chatState6, chatState7, chatState8,
        session, presentationMode, chatController, scope,
        chatState13, chatState14, chatState15, chatState16, pendingRequestState,
        chatState18, chatState19, chatState20, chatState21, chatState22,
        api, chatState24, chatCounterState, onRequestSuccess,
        chatState27, chatState28, chatState29, chatState30, chatState31,
        chatState32, chatState33, chatState34, chatState35,
        retryAvailableState, documentPromptState, archivePromptState, documentKindState,
        question,
        documentKind = ChatDocumentKind.RECEIPT,
    )
}
