/*
 * Holds Compose-observable state for one assistant session: the active chat, a pending
 * clarification, the latest voice reply and the conversation turns. Turns belong to the active
 * chat, because replaceConversation and recordConversationTurn drop data for any other chat id. So
 * activeChat must be set, for example through beginVoiceChat, before turns arrive. setLatestReply
 * updates the voice reply fields and patches a matching turn. clearTransient resets everything
 * except activeChat, the picker fields, requestInFlight, chatRevision and pendingVoiceRecord.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantChatTurn
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantReply

class AssistantSharedSessionState {
    var documentPickerRequest by mutableStateOf<String?>(null)
    var documentPickerChatId by mutableStateOf<String?>(null)
    var activeChat by mutableStateOf<AssistantChatSummary?>(null)
    var pendingClarificationQuestion by mutableStateOf<String?>(null)
    var pendingClarificationField by mutableStateOf<String?>(null)
    var pendingClarificationChatId by mutableStateOf<String?>(null)
    var pendingClarificationRequestId by mutableStateOf<String?>(null)
    var requestInFlight by mutableStateOf(false)
    var chatRevision by mutableIntStateOf(0)

    var reviewRequestedAction by mutableStateOf<AssistantProposedAction?>(null)
    var voiceTranscript by mutableStateOf("")
    var voiceReply by mutableStateOf<AssistantReply?>(null)
    var voiceReplyChatId by mutableStateOf<String?>(null)
    var voiceReplyRequestId by mutableStateOf<String?>(null)
    var conversationTurns by mutableStateOf<List<AssistantChatTurn>>(emptyList())
        /**
         * The private setter means the list changes only through the methods below, which keep it
         * limited to one chat.
         */
        private set
    var pendingVoiceRecord by mutableStateOf<PendingVoiceRecord?>(null)

    fun beginVoiceChat(chat: AssistantChatSummary, transcript: String) {
        activeChat = chat
        // activeChat is assigned first, and clearTransient does not touch it, so the new chat
        // survives while the previous chat's clarification, reply and turns are dropped.
        clearTransient()
        // A 2500-character transcript keeps only its first 2000 characters.
        voiceTranscript = transcript.take(2000)
    }

    fun replaceConversation(chatId: String, turns: List<AssistantChatTurn>) {
        // A late load for a chat that is no longer active is ignored instead of overwriting the
        // current turns.
        if (activeChat?.id != chatId) return
        // distinctBy keeps the first turn for each requestId, so duplicate requests in the loaded
        // list collapse to their earliest entry.
        conversationTurns = turns
            .filter { it.reply.chatId == chatId }
            .distinctBy { it.requestId }
    }

    fun recordConversationTurn(question: String, reply: AssistantReply) {
        // Replies that lack a chat id or a request id are never recorded as turns.
        val chatId = reply.chatId ?: return
        val requestId = reply.requestId ?: return
        if (activeChat?.id != chatId) return
        val turn = AssistantChatTurn(
            requestId = requestId,
            question = AssistantClarificationPolicy.displayText(question),
            reply = reply,
            createdAt = reply.dataAsOf,
        )
        // Keep only this chat's turns, replacing any earlier turn for the same request.
        conversationTurns = conversationTurns
            .filter { it.reply.chatId == chatId && it.requestId != requestId } + turn
    }

    fun setLatestReply(reply: AssistantReply) {
        voiceReply = reply
        voiceReplyChatId = reply.chatId
        voiceReplyRequestId = reply.requestId
        // This only swaps the reply inside an existing turn with the same request and chat ids; it
        // never adds a turn and does not check activeChat.
        conversationTurns = conversationTurns.map { turn ->
            if (turn.requestId == reply.requestId && turn.reply.chatId == reply.chatId) {
                turn.copy(reply = reply)
            } else {
                turn
            }
        }
    }

    fun clearTransient() {
        pendingClarificationQuestion = null
        pendingClarificationField = null
        pendingClarificationChatId = null
        pendingClarificationRequestId = null
        reviewRequestedAction = null
        voiceTranscript = ""
        voiceReply = null
        voiceReplyChatId = null
        voiceReplyRequestId = null
        conversationTurns = emptyList()
    }
}

/**
 * One shared session per signed-in user, shop and device: a change of any of them starts empty.
 */
@Composable
fun rememberAssistantSharedSession(userId: String, shopId: String, deviceId: String): AssistantSharedSessionState =
    remember(userId, shopId, deviceId) { AssistantSharedSessionState() }
