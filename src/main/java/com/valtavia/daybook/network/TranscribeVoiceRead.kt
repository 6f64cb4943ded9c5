/*
 * Runs a transcription through VoiceTranscriptionCall.read with the given request and client,
 * returning its JSON.
 */
package com.valtavia.daybook.network

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun VoiceTranscriptionCall.transcribeVoiceRead(
    request: Request, client: OkHttpClient,
): JSONObject = read(request, client)
