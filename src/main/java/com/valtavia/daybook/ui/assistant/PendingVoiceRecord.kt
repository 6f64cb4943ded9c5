/*
 * Groups one proposed assistant action with the reply and the chat summary it belongs to into a
 * single value.
 */
package com.valtavia.daybook.ui.assistant

import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantReply

data class PendingVoiceRecord(
    val action: AssistantProposedAction,
    val reply: AssistantReply,
    val chat: AssistantChatSummary,
)
