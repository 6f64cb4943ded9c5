package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Loads the earlier turns of the open assistant chat and updates the shared
// session with them.
private fun loadOlderTurns(
    selectionController: AssistantChatController,
    scope: CoroutineScope,
    activeChat: androidx.compose.runtime.MutableState<AssistantChatSummary?>,
    olderTurnsCursor: androidx.compose.runtime.MutableState<String?>,
    historyLoading: androidx.compose.runtime.MutableState<Boolean>,
    historyRetryAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    api: DaybookApi,
    sharedSession: AssistantSharedSessionState?,
    turns: androidx.compose.runtime.MutableState<List<AssistantTurn>>,
    onAuthenticationRequired: (String?) -> Unit,
    requestJob: androidx.compose.runtime.MutableState<Job?>,
    historyJob: androidx.compose.runtime.MutableState<Job?>,
    chatRows: androidx.compose.runtime.MutableState<List<AssistantChatSummary>>,
    pendingRequest: androidx.compose.runtime.MutableState<AssistantQueryRequest?>,
    failedRequest: androidx.compose.runtime.MutableState<AssistantQueryRequest?>,
    showHistory: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
) {
    val chat = activeChat.value ?: return
    // A null cursor means no older page remains, so the call does nothing.
    val cursor = olderTurnsCursor.value ?: return
    // Skips a second request while a page is still loading.
    if (historyLoading.value) return
    val token = selectionController.beginSelection()
    historyLoading.value = true
    historyRetryAction.value = {
        loadOlderTurns(
            selectionController,
            scope,
            activeChat,
            olderTurnsCursor,
            historyLoading,
            historyRetryAction,
            api,
            sharedSession,
            turns,
            onAuthenticationRequired,
            requestJob,
            historyJob,
            chatRows,
            pendingRequest,
            failedRequest,
            showHistory,
            message,
        )
    }
    historyJob.value = scope.launch {
        try {
            val older = api.assistantChat(
                    chat.id,
                    cursor,
                )
            // Results of a superseded selection are dropped.
            if (selectionController.accepts(token)) {
                // The token can still be accepted after the open chat changes, so the page is
                // applied only to the chat it was fetched for.
                if (activeChat.value?.id == chat.id) {
                    turns.value = older.turns.map {
                        AssistantTurn(
                            AssistantClarificationPolicy.displayText(it.question),
                            it.reply,
                        )
                    } + turns.value
                    // Older turns come first, so distinctBy keeps the older page's copy when a
                    // requestId appears twice.
                    sharedSession?.replaceConversation(
                        chat.id,
                        (older.turns + sharedSession.conversationTurns).distinctBy { it.requestId },
                    )
                    // A null nextCursor stops further loads.
                    olderTurnsCursor.value = older.nextCursor
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled load ends quietly instead of showing the
            // failure message.
            throw error
        } catch (error: Throwable) {
            // Authentication failures are handled by clearing state, not by showing a message.
            if (!clearForAuthentication(sharedSession, onAuthenticationRequired, requestJob, historyJob, turns, chatRows, activeChat, pendingRequest, failedRequest, showHistory, error)) {
                if (selectionController.accepts(token)) {
                    message.value = "이전 답변을 더 불러오지 못했습니다. 다시 시도해 주세요."
                }
            }
        } finally {
            // Only the selection that started this load clears the flag, so a superseded load
            // cannot end a newer load's spinner.
            if (selectionController.accepts(token)) {
                historyLoading.value = false
            }
        }
    }
}
