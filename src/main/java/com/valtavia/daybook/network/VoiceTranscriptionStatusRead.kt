/*
 * Fetches transcription status by passing request and client to VoiceTranscriptionCall.read and
 * returning its JSON.
 */
package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun VoiceTranscriptionCall.voiceTranscriptionStatusRead(
    request: Request, client: OkHttpClient,
): JSONObject = read(request, client)
