package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Opens a saved assistant chat: loads its turns into the screen state, reports a failed load,
// and registers the same call as the history retry action.
private fun assistantScreenOpenChat(
    localPendingStartedSuppressibleReply: Boolean,
    sharedSession: AssistantSharedSessionState?,
    historyController: AssistantChatController,
    historyScope: CoroutineScope,
    pending: MutableState<AssistantQueryRequest?>,
    creating: MutableState<Boolean>,
    message: MutableState<String?>,
    historyLoading: MutableState<Boolean>,
    historyLoadJob: MutableState<Job?>,
    historyLoadError: MutableState<String?>,
    historyAction: MutableState<(() -> Unit)?>,
    api: DaybookApi,
    sharedRevisionState: MutableIntState,
    turns: MutableState<List<AssistantTurn>>,
    activeChat: MutableState<AssistantChatSummary?>,
    historyCursor: MutableState<String?>,
    failed: MutableState<AssistantQueryRequest?>,
    creationFailed: MutableState<Boolean>,
    startupChatId: MutableState<String?>,
    startupQuestion: MutableState<String?>,
    historyOpen: MutableState<Boolean>,
    appliedConfigurationVersion: MutableState<Int?>,
    onAuthenticationRequired: (String) -> Unit,
    requestJob: MutableState<Job?>,
    chats: MutableState<List<AssistantChatSummary>>,
    summary: AssistantChatSummary,
    visibleOnSuccess: Boolean,
    observedChatRevision: Int?
) {
    // Switching chats is refused while a question is pending, a chat is being created, or a reply
    // is streaming; only the streaming case explains why.
    if (!AssistantChatRefreshPolicy.canChangeChat(
            pending = assistantScreenLambda31(pending) != null ||
                localPendingStartedSuppressibleReply,
            creating = assistantScreenLambda86(creating),
            activeRequestInFlight = sharedSession?.requestInFlight == true,
        )
    ) {
        if (sharedSession?.requestInFlight == true) {
            assistantScreenLambda38(message, "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요.")
        }
        return
    }
    // A load already running blocks a second open instead of queuing it.
    if (assistantScreenLambda74(historyLoading)) return
    val generation = historyController.beginSelection()
    assistantScreenLambda43(historyLoadJob)?.cancel()
    assistantScreenLambda75(historyLoading, true)
    assistantScreenLambda78(historyLoadError, null)
    // The retry action repeats this call with the same arguments, including the observed revision.
    assistantScreenLambda113(historyAction) {
        assistantScreenOpenChat(
            localPendingStartedSuppressibleReply, sharedSession, historyController, historyScope,
            pending, creating, message, historyLoading,
            historyLoadJob, historyLoadError, historyAction, api,
            sharedRevisionState, turns, activeChat, historyCursor, failed,
            creationFailed, startupChatId, startupQuestion, historyOpen,
            appliedConfigurationVersion, onAuthenticationRequired, requestJob,
            chats, summary, visibleOnSuccess, observedChatRevision,
        )
    }
    assistantScreenLambda44(historyLoadJob, historyScope.launch {
        try {
            val detail = api.assistantChat(summary.id)
            // A newer selection began while this request ran, so its result is dropped instead of
            // overwriting the newer chat.
            if (!historyController.accepts(generation)) {
                return@launch
            }
            val responseChatRevision = sharedSession?.chatRevision ?: assistantScreenLambda28(sharedRevisionState)
            // The response is discarded when the chat revision seen at call time is superseded by
            // the current one, which is read from the shared session first and local state
            // otherwise.
            if (AssistantChatRefreshPolicy.responseWasSuperseded(
                    observedChatRevision,
                    responseChatRevision,
                )
            ) {
                return@launch
            }
            assistantScreenLambda14(turns, detail.turns.map { turn ->
                AssistantTurn(AssistantClarificationPolicy.displayText(turn.question), turn.reply)
            })
            assistantScreenSelectActiveChat(sharedSession, activeChat, detail.chat)
            val loadedLatestTurn = detail.turns.lastOrNull()
            sharedSession?.clearTransient()
            sharedSession?.replaceConversation(detail.chat.id, detail.turns)
            // Falls back to an empty transcript when the chat has no turns.
            sharedSession?.voiceTranscript = loadedLatestTurn?.question
                ?.let(AssistantClarificationPolicy::displayText)
                ?: ""
            // A pending clarification is restored only when the last turn asked for one.
            if (loadedLatestTurn?.reply?.clarification != null) {
                sharedSession?.pendingClarificationQuestion = loadedLatestTurn.question
                sharedSession?.pendingClarificationField = loadedLatestTurn.reply.clarification.field
                sharedSession?.pendingClarificationChatId = detail.chat.id
                sharedSession?.pendingClarificationRequestId = loadedLatestTurn.requestId
            }
            loadedLatestTurn?.reply?.let { loadedReply ->
                sharedSession?.latestReply = loadedReply
            }
            // Stores the observed revision, or the response's revision when none was observed.
            assistantScreenLambda29(sharedRevisionState, observedChatRevision ?: responseChatRevision)
            assistantScreenLambda69(historyCursor, detail.nextCursor)
            assistantScreenLambda35(failed, null)
            assistantScreenLambda90(creationFailed, false)
            assistantScreenLambda93(startupChatId, null)
            assistantScreenLambda96(startupQuestion, null)
            assistantScreenLambda72(historyOpen, false)
            val appliedVersion = assistantScreenLambda19(appliedConfigurationVersion)
            // Warns when the chat was made under a different configuration version; otherwise
            // clears any earlier message.
            assistantScreenLambda38(
                message,
                if (appliedVersion != null && detail.chat.configurationVersion != appliedVersion) {
                    "이전 설정의 대화입니다. 읽을 수 있지만 이어 질문하려면 새 대화를 시작해 주세요."
                } else {
                    null
                },
            )
        } catch (thrown: CancellationException) {
            // Cancellation is rethrown so a cancelled load is never reported as a failed one.
            throw thrown
        } catch (thrown: Throwable) {
            // Authentication failures are handled by the clearing helper, and only other errors
            // reach the retry message.
            if (!assistantScreenClearForAuthentication(
                    sharedSession,
                    onAuthenticationRequired,
                    requestJob,
                    historyLoadJob,
                    turns,
                    chats,
                    activeChat,
                    pending,
                    failed,
                    historyOpen,
                    thrown,
                )
            ) {
                if (historyController.accepts(generation)) {
                    assistantScreenLambda78(historyLoadError, "대화를 열지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요.")
                    // The revision is raised to the larger of the local and shared values, never
                    // lowered, after a failed load.
                    assistantScreenLambda29(
                        sharedRevisionState,
                        maxOf(
                            assistantScreenLambda28(sharedRevisionState),
                            sharedSession?.chatRevision ?: assistantScreenLambda28(sharedRevisionState),
                        ),
                    )
                }
            }
        } finally {
            // Only the current selection clears the loading flag, so a superseded load cannot hide
            // the spinner of a newer one.
            if (historyController.accepts(generation)) {
                assistantScreenLambda75(historyLoading, false)
            }
        }
    })
}
