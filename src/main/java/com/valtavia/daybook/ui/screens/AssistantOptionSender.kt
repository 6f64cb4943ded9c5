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
import com.valtavia.daybook.ui.assistant.ChatDocumentKind
import com.valtavia.daybook.ui.assistant.ReceiptChatController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Tapping an option chip submits that option text as a new question.
private class AssistantOptionSender(
    private val receiptBusy: Boolean,
    private val receiptChat: ReceiptChatController,
    private val receiptConsent: SharedPreferences,
    private val receiptConsentKey: String,
    private val questionState: MutableState<String>,
    private val pendingState: MutableState<AssistantQueryRequest?>,
    private val creatingChatState: MutableState<Boolean>,
    private val historyLoadingState: MutableState<Boolean>,
    private val sharedSession: AssistantSharedSessionState?,
    private val presentationMode: AssistantPresentationMode,
    private val historyController: AssistantChatController?,
    private val scope: CoroutineScope,
    private val activeChatState: MutableState<AssistantChatSummary?>,
    private val configurationVersionState: MutableState<Int>,
    private val messageState: MutableState<String?>,
    private val attemptState: MutableState<Int>,
    private val failedState: MutableState<AssistantQueryRequest?>,
    private val streamingAnswerState: MutableState<String>,
    private val streamingSourcesState: MutableState<List<AssistantSource>>,
    private val streamingCitedSourcesState: MutableState<List<AssistantSource>>,
    private val streamingPhaseState: MutableState<String?>,
    private val followLatestState: MutableState<Boolean>,
    private val api: DaybookApi,
    private val turnsState: MutableState<List<AssistantTurn>>,
    private val observedSharedRevisionState: MutableIntState,
    private val onAuthenticationRequired: (String) -> Unit,
    private val requestJobState: MutableState<Job?>,
    private val historyJobState: MutableState<Job?>,
    private val chatRowsState: MutableState<List<AssistantChatSummary>>,
    private val historyOpenState: MutableState<Boolean>,
    private val statusLoadingState: MutableState<Boolean>,
    private val statusErrorState: MutableState<String?>,
    private val statusState: MutableState<AssistantStatus?>,
    private val draftChatIdState: MutableState<String?>,
    private val draftQuestionState: MutableState<String?>,
    private val creationFailedState: MutableState<Boolean>,
    private val documentChoiceTextState: MutableState<String?>,
    private val receiptConsentTextState: MutableState<String?>,
    private val receiptConsentKindState: MutableState<ChatDocumentKind?>
) : (String) -> Unit {
    // Every field goes to send by name, with the tapped option as the question. The text is passed
    // unchanged, so an empty option reaches send as an empty question. The MutableState and
    // MutableIntState holders are shared references, so send reads and writes the same state the
    // screen observes. receiptBusy, presentationMode, receiptConsentKey, sharedSession and
    // historyController are plain values fixed when this sender is built. A sender kept across a
    // change in any of them still passes the old value. A parameter added to send needs a
    // constructor field and an argument here. receiptChat is non-null in this class, unlike in
    // ReceiptActionReference. Each tap calls send again, and nothing here blocks a second tap
    // while a request is pending.
    override fun invoke(option: String) = send(
        receiptBusy = receiptBusy,
        receiptChat = receiptChat,
        receiptConsent = receiptConsent,
        receiptConsentKey = receiptConsentKey,
        questionState = questionState,
        pendingState = pendingState,
        creatingChatState = creatingChatState,
        historyLoadingState = historyLoadingState,
        sharedSession = sharedSession,
        presentationMode = presentationMode,
        historyController = historyController,
        scope = scope,
        activeChatState = activeChatState,
        configurationVersionState = configurationVersionState,
        messageState = messageState,
        attemptState = attemptState,
        failedState = failedState,
        streamingAnswerState = streamingAnswerState,
        streamingSourcesState = streamingSourcesState,
        streamingCitedSourcesState = streamingCitedSourcesState,
        streamingPhaseState = streamingPhaseState,
        followLatestState = followLatestState,
        api = api,
        turnsState = turnsState,
        observedSharedRevisionState = observedSharedRevisionState,
        onAuthenticationRequired = onAuthenticationRequired,
        requestJobState = requestJobState,
        historyJobState = historyJobState,
        chatRowsState = chatRowsState,
        historyOpenState = historyOpenState,
        statusLoadingState = statusLoadingState,
        statusErrorState = statusErrorState,
        statusState = statusState,
        draftChatIdState = draftChatIdState,
        draftQuestionState = draftQuestionState,
        creationFailedState = creationFailedState,
        documentChoiceTextState = documentChoiceTextState,
        receiptConsentTextState = receiptConsentTextState,
        receiptConsentKindState = receiptConsentKindState,
        question = option
    )
}
