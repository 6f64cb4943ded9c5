/*
 * Streams a speech read by handing request, client and the PCM callback unchanged to
 * VoiceSpeechCall.read.
 */
package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun VoiceSpeechCall.streamVoiceSpeechRead(
    request: Request, client: OkHttpClient, onPcm: suspend (ByteArray) -> Unit,
): JSONObject = read(request, client, onPcm)
