package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 이전 대화 불러오기 동작을 인자 없는 함수로 감쌉니다.
 */
@Suppress("LongParameterList")
private class LoadOlderTurnsAction(
    private val historyController: AssistantChatController,
    private val scope: CoroutineScope,
    private val activeChat: MutableState<AssistantChatSummary?>,
    private val olderTurnsCursor: MutableState<String?>,
    private val historyLoading: MutableState<Boolean>,
    private val historyRetry: MutableState<(() -> Unit)?>,
    private val api: DaybookApi,
    private val sharedSession: AssistantSharedSessionState?,
    private val turns: MutableState<List<AssistantTurn>>,
    private val onAuthenticationRequired: (String) -> Unit,
    private val requestJob: MutableState<Job?>,
    private val historyJob: MutableState<Job?>,
    private val chatRows: MutableState<List<AssistantChatSummary>>,
    private val pending: MutableState<AssistantQueryRequest?>,
    private val failed: MutableState<AssistantQueryRequest?>,
    private val historyOpen: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : () -> Unit {
    /**
     * This forwards every holder unchanged, so loadOlderTurns works on the live cursor, turns and
     * loading flags. sharedSession is passed through even when null.
     */
    override fun invoke() {
        // The arguments are positional. olderTurnsCursor and message share a type, as do
        // historyLoading and historyOpen, requestJob and historyJob, and pending and failed, so a
        // swapped pair still compiles.
        loadOlderTurns(
            historyController,
            scope,
            activeChat,
            olderTurnsCursor,
            historyLoading,
            historyRetry,
            api,
            sharedSession,
            turns,
            onAuthenticationRequired,
            requestJob,
            historyJob,
            chatRows,
            pending,
            failed,
            historyOpen,
            message,
        )
    }
}
