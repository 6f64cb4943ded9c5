/*
 * Forwards a streamed assistant query unchanged to AssistantStreamCall.read, which receives
 * onEvent for stream events and returns the JSONObject.
 */
package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun assistantQueryStreamCall(
    request: Request,
    client: OkHttpClient,
    queryRequest: AssistantQueryRequest,
    onEvent: suspend (AssistantStreamEvent) -> Unit,
): JSONObject = AssistantStreamCall.read(request, client, queryRequest, onEvent)
