package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import kotlinx.coroutines.Job

/**
 * 새 대화 시작 동작을 인자 없는 함수로 감쌉니다.
 */
@Suppress("LongParameterList")
private class BeginNewChatAction(
    private val receiptBusy: Boolean,
    private val sharedSession: AssistantSharedSessionState?,
    private val historyController: AssistantChatController,
    private val pending: MutableState<AssistantQueryRequest?>,
    private val creatingChat: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val historyJob: MutableState<Job?>,
    private val historyLoading: MutableState<Boolean>,
    private val historyError: MutableState<String?>,
    private val historyRetry: MutableState<(() -> Unit)?>,
    private val turns: MutableState<List<AssistantTurn>>,
    private val activeChat: MutableState<AssistantChatSummary?>,
    private val olderTurnsCursor: MutableState<String?>,
    private val failed: MutableState<AssistantQueryRequest?>,
    private val streamingCitedSources: MutableState<List<AssistantSource>>,
    private val draftChatId: MutableState<String?>,
    private val draftQuestion: MutableState<String?>,
    private val creationFailed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * receiptBusy is a Boolean copied at construction, so a later change needs a new instance. The
     * MutableState holders are shared references, so beginNewChat sees their current values.
     */
    override fun invoke() {
        // The arguments are positional. message, historyError, olderTurnsCursor, draftChatId and
        // draftQuestion are all MutableState<String?>, so swapping any two still compiles but
        // writes to the wrong state.
        beginNewChat(
            receiptBusy,
            sharedSession,
            historyController,
            pending,
            creatingChat,
            message,
            historyJob,
            historyLoading,
            historyError,
            historyRetry,
            turns,
            activeChat,
            olderTurnsCursor,
            failed,
            streamingCitedSources,
            draftChatId,
            draftQuestion,
            creationFailed,
        )
    }
}
