package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState

private class ReviewRequestHandler(
    private val sharedSession: AssistantSharedSessionState?,
    private val reviewingState: MutableState<AssistantProposedAction?>,
    private val reviewMessageState: MutableState<String?>,
) : (AssistantProposedAction) -> Unit {
    override fun invoke(action: AssistantProposedAction) {
        // A shared session takes the action, and the local review state and message stay
        // untouched. Locally, an earlier review message is cleared.
        if (sharedSession != null) {
            sharedSession.reviewRequestedAction = action
        } else {
            reviewingState.value = action
            reviewMessageState.value = null
        }
    }
}
