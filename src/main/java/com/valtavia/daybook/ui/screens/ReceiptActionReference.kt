package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatController

private class ReceiptActionReference(
    private val receiptBusy: Boolean,
    private val receiptChat: ReceiptChatController?,
    private val sharedSession: AssistantSharedSessionState?,
    private val pendingState: MutableState<AssistantQueryRequest?>,
    private val historyLoadingState: MutableState<Boolean>,
    private val onAuthenticationRequired: (String) -> Unit,
    private val activeChatState: MutableState<AssistantChatSummary?>,
    private val api: DaybookApi?
) : (suspend () -> Unit) -> Unit {
    /**
     * The action goes to receiptAction unwrapped. receiptBusy is captured when this object is
     * built, so it does not track later changes. receiptChat and api may be null here, and
     * receiptAction receives them as null.
     */
    override fun invoke(action: suspend () -> Unit) {
        receiptAction(
            receiptBusy = receiptBusy,
            receiptChat = receiptChat,
            sharedSession = sharedSession,
            pendingState = pendingState,
            historyLoadingState = historyLoadingState,
            onAuthenticationRequired = onAuthenticationRequired,
            activeChatState = activeChatState,
            api = api,
            action = action
        )
    }
}
