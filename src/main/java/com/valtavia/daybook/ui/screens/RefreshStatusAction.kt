package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 상태 새로고침 동작을 인자 없는 함수로 감쌉니다.
 */
@Suppress("LongParameterList")
private class RefreshStatusAction(
    private val scope: CoroutineScope,
    private val api: DaybookApi,
    private val statusLoading: MutableState<Boolean>,
    private val statusError: MutableState<String?>,
    private val status: MutableState<AssistantStatus?>,
    private val sharedSession: AssistantSharedSessionState?,
    private val configurationVersion: MutableState<Int>,
    private val activeChat: MutableState<AssistantChatSummary?>,
    private val onAuthenticationRequired: (String) -> Unit,
    private val requestJob: MutableState<Job?>,
    private val historyJob: MutableState<Job?>,
    private val turns: MutableState<List<AssistantTurn>>,
    private val chatRows: MutableState<List<AssistantChatSummary>>,
    private val pending: MutableState<AssistantQueryRequest?>,
    private val failed: MutableState<AssistantQueryRequest?>,
    private val historyOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The holders are passed by reference, not by value. refreshStatus therefore reads and updates
     * the live state rather than a copy, and sharedSession may be null.
     */
    override fun invoke() {
        // The order must match refreshStatus's parameters. requestJob and historyJob share a type,
        // as do pending and failed, and statusLoading and historyOpen, so swapping a pair compiles
        // silently.
        refreshStatus(
            scope,
            api,
            statusLoading,
            statusError,
            status,
            sharedSession,
            configurationVersion,
            activeChat,
            onAuthenticationRequired,
            requestJob,
            historyJob,
            turns,
            chatRows,
            pending,
            failed,
            historyOpen,
        )
    }
}
