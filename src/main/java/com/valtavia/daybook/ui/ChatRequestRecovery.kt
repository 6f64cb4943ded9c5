package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.LocalDataApi

import kotlinx.coroutines.channels.Channel

import org.json.JSONObject

/** Marks an interrupted chat UI request as pending again and wakes the chat UI request queue. */
class ChatRequestRecovery(
    private val localData: LocalDataApi,
    private val row: JSONObject,
    private val chatUiRequests: Channel<JSONObject>,
    private val recoveringChatUi: MutableState<JSONObject?>,
) {
    suspend fun run() {
        localData.markChatUiRequest(row.getString("request_id"), "PENDING")
        recoveringChatUi.value = null
        // The empty object only wakes the queue. trySend never suspends, and its result is
        // ignored.
        chatUiRequests.trySend(JSONObject())
    }
}
