/*
 * Cancels a chat UI request by marking it CANCELLED in local data, clearing the recovering request
 * and sending an empty JSON object to the request channel.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.LocalDataApi

import kotlinx.coroutines.channels.Channel

import org.json.JSONObject

suspend fun cancelChatUiRequest(
    localData: LocalDataApi,
    row: JSONObject,
    chatUiRequests: Channel<JSONObject>,
    recoveringChatUi: MutableState<JSONObject?>
) {
    val requestId = row.getString("request_id")
    localData.markChatUiRequest(requestId, "CANCELLED")
    recoveringChatUi.value = null
    // trySend never suspends, and its result is ignored, so if the channel cannot take the empty
    // object it is simply dropped.
    chatUiRequests.trySend(JSONObject())
}
