package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatRecord
import com.valtavia.daybook.ui.assistant.ReceiptChatController

// Focuses the business-registration review of the record before running the action.
private class BusinessReviewActionHandler(
    private val controller: ReceiptChatController,
    private val record: BusinessRegistrationChatRecord,
    private val receiptBusy: Boolean,
    private val receiptChat: ReceiptChatController?,
    private val sharedSession: AssistantSharedSessionState?,
    private val pendingState: MutableState<AssistantQueryRequest?>,
    private val historyLoadingState: MutableState<Boolean>,
    private val onAuthenticationRequired: (String) -> Unit,
    private val activeChatState: MutableState<AssistantChatSummary?>,
    private val api: DaybookApi?
) : (suspend () -> Unit) -> Unit {
    override fun invoke(action: suspend () -> Unit) {
        // The wrapper calls focusBusinessReview with record.id first and only then the caller's
        // action. If receiptAction never runs the block, neither call happens. controller is a
        // separate non-null reference, so the focus call does not depend on receiptChat, which may
        // be null.
        receiptAction(
            receiptBusy = receiptBusy,
            receiptChat = receiptChat,
            sharedSession = sharedSession,
            pendingState = pendingState,
            historyLoadingState = historyLoadingState,
            onAuthenticationRequired = onAuthenticationRequired,
            activeChatState = activeChatState,
            api = api,
            action = {
                controller.focusBusinessReview(record.id)
                action()
            }
        )
    }
}
