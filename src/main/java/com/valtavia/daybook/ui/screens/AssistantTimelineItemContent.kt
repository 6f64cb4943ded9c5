package com.valtavia.daybook.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatActions
import com.valtavia.daybook.ui.assistant.ReceiptChatActions
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.ReceiptChatRecord
import com.valtavia.daybook.ui.assistant.ReceiptChatRecordPhoto
import com.valtavia.daybook.voice.ChatAnswerSpeech

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Draws one assistant timeline entry. It holds every state holder that the per-row actions need,
 * so the row can build them without further lookups.
 */
class AssistantTimelineItemContent(
    private val items: List<AssistantTimelineItem>,
    private val timeline: List<AssistantTimelineItem>,
    private val navigate: (DaybookDestination) -> Unit,
    private val questionState: MutableState<String>,
    private val receiptBusy: Boolean,
    private val receiptChat: ReceiptChatController?,
    private val sharedSession: AssistantSharedSessionState,
    private val scope: CoroutineScope,
    private val api: DaybookApi,
    private val onAuthenticationRequired: (String) -> Unit,
    private val presentationMode: AssistantPresentationMode,
    private val historyController: AssistantChatController,
    private val receiptConsent: SharedPreferences,
    private val receiptConsentKey: String,
    private val speech: ChatAnswerSpeech,
    private val pendingState: MutableState<Pending?>,
    private val creatingChatState: MutableState<Boolean>,
    private val historyLoadingState: MutableState<Boolean>,
    private val activeChatState: MutableState<String?>,
    private val configurationVersionState: MutableState<Int>,
    private val messageState: MutableState<String>,
    private val attemptState: MutableState<Int>,
    private val failedState: MutableState<Boolean>,
    private val streamingAnswerState: MutableState<String>,
    private val streamingSourcesState: MutableState<List<SourceAttribution>>,
    private val streamingCitedSourcesState: MutableState<List<SourceAttribution>?>,
    private val streamingPhaseState: MutableState<ReceiptChatStreamPhase>,
    private val followLatestState: MutableState<Boolean>,
    private val turnsState: MutableState<List<ChatTurn>>,
    private val observedSharedRevisionState: MutableIntState,
    private val requestJobState: MutableState<Job?>,
    private val historyJobState: MutableState<Job?>,
    private val chatRowsState: MutableState<List<ReceiptChatRecord>>,
    private val historyOpenState: MutableState<Boolean>,
    private val statusLoadingState: MutableState<Boolean>,
    private val statusErrorState: MutableState<String?>,
    private val statusState: MutableState<AssessmentStatus?>,
    private val draftChatIdState: MutableState<String?>,
    private val draftQuestionState: MutableState<String>,
    private val creationFailedState: MutableState<Boolean>,
    private val documentChoiceTextState: MutableState<String>,
    private val receiptConsentTextState: MutableState<String>,
    private val receiptConsentKindState: MutableState<ReceiptAttachmentKind?>,
    private val speakingKeyState: MutableState<String?>,
    private val reviewingState: MutableState<Boolean>,
    private val reviewMessageState: MutableState<String?>,
) {
    // Each part that is present (turn, receipt, business) is drawn, in that order, so one entry
    // can produce several blocks.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Indexes items, but the latest-reply check below looks at timeline, so the two lists need
        // not be the same.
        val currentItem = items[index]
        val turn = currentItem.turn
        if (turn != null) {
            // Falls back to the answer text when there is no request id. Two id-less replies with
            // equal answers then share a key and both show as speaking.
            val key = turn.reply.requestId ?: turn.reply.answer
            AssistantBubble(mine = true, text = turn.question)
            // An app-tool clarification is only actionable on the latest reply.
            val displayedReply = if (
                turn.reply.clarification?.field == "app_tool" &&
                timeline.lastOrNull()?.turn?.reply?.requestId != turn.reply.requestId
            ) {
                // When both request ids are null, they compare equal and the clarification is
                // kept. This includes the case where the last timeline entry has no turn.
                turn.reply.copy(
                    clarification = null,
                )
            } else {
                turn.reply
            }
            AssistantAnswer(
                reply = displayedReply,
                onActionConfirmed = navigate,
                onReceiptInteraction = remember(
                    questionState,
                    receiptBusy,
                    receiptChat,
                    sharedSession,
                    scope,
                    api,
                    onAuthenticationRequired,
                    presentationMode,
                    historyController,
                    receiptConsent,
                    receiptConsentKey,
                ) {
                    // Rebuilt only when a key listed above changes. The MutableState holders are
                    // passed through as they are and are not keys.
                    ReceiptSendAction(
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
                    )
                },
                onSpeakAnswer = remember(key, speech, turn) {
                    // Keyed on key, speech and turn, so a changed reply gets a fresh action.
                    SpeakAnswerAction(
                        key = key,
                        speech = speech,
                        turn = turn,
                        speakingKeyState = speakingKeyState,
                    )
                },
                speaking = speakingKeyState.value == key,
                onReview = remember(sharedSession) {
                    // Keyed only on sharedSession. The review state holders are passed through
                    // without being keys.
                    ReviewAnswerAction(
                        sharedSession = sharedSession,
                        reviewingState = reviewingState,
                        reviewMessageState = reviewMessageState,
                    )
                },
            )
        }

        // requireNotNull throws IllegalArgumentException if a receipt entry appears while
        // receiptChat is null.
        currentItem.receipt?.let { record ->
            val controller = requireNotNull(receiptChat)
            // An entry with a message draws that message. An entry without one draws the record's
            // action row.
            if (currentItem.receiptMessage != null) {
                /**
                 * The photo is drawn once, above the record's first message only.
                 */
                if (currentItem.receiptMessage.id == record.messages.firstOrNull()?.id) {
                    ReceiptChatRecordPhoto(controller, record.attachmentId)
                }
                /**
                 * Only role "user" is drawn as the user's own bubble. Any other role is drawn as
                 * the assistant's.
                 */
                AssistantBubble(
                    mine = currentItem.receiptMessage.role == "user",
                    text = currentItem.receiptMessage.text,
                )
            } else {
                // Action row for the receipt record. Retries go through ReceiptRetryAction.
                ReceiptChatActions(
                    record = record,
                    controller = controller,
                    onInteraction = remember(
                        receiptBusy,
                        receiptChat,
                        sharedSession,
                        api,
                        onAuthenticationRequired,
                    ) {
                        ReceiptRetryAction(
                            receiptBusy = receiptBusy,
                            receiptChat = receiptChat,
                            sharedSession = sharedSession,
                            pendingState = pendingState,
                            historyLoadingState = historyLoadingState,
                            onAuthenticationRequired = onAuthenticationRequired,
                            activeChatState = activeChatState,
                            api = api,
                        )
                    },
                )
            }
        }

        // Same layout as receipt records. An entry holding both a receipt and a business record
        // draws both blocks.
        currentItem.business?.let { record ->
            val controller = requireNotNull(receiptChat)
            if (currentItem.receiptMessage != null) {
                /**
                 * The photo is drawn once, above the business record's first message only.
                 */
                if (currentItem.receiptMessage.id == record.messages.firstOrNull()?.id) {
                    ReceiptChatRecordPhoto(controller, record.attachmentId)
                }
                AssistantBubble(
                    mine = currentItem.receiptMessage.role == "user",
                    text = currentItem.receiptMessage.text,
                )
            } else {
                // The action row needs the controller's current business draft.
                val draft = controller.business
                // Throws when no business draft exists. Its contract also smart-casts draft to
                // non-null for the call below.
                requireNotNull(draft)
                BusinessRegistrationChatActions(
                    record = record,
                    draft = draft,
                    reviewing = controller.isBusinessReview(record.id),
                    onInteraction = remember(
                        receiptBusy,
                        receiptChat,
                        sharedSession,
                        api,
                        onAuthenticationRequired,
                        controller,
                        record,
                    ) {
                        // Keyed on controller and record as well, so each business record gets its
                        // own action bound to that record.
                        BusinessSendAction(
                            controller = controller,
                            record = record,
                            receiptBusy = receiptBusy,
                            receiptChat = receiptChat,
                            sharedSession = sharedSession,
                            pendingState = pendingState,
                            historyLoadingState = historyLoadingState,
                            onAuthenticationRequired = onAuthenticationRequired,
                            activeChatState = activeChatState,
                            api = api,
                        )
                    },
                )
            }
        }
    }
}
