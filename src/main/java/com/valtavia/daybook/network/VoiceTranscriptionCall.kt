/*
 * Executes a signed OkHttp request on the IO dispatcher and returns its body as JSON, rejecting
 * oversized bodies and turning non-success statuses into ApiException. A watcher coroutine waits
 * for scope cancellation and then cancels the blocking call, and is cancelled itself once the
 * request ends.
 */
package com.valtavia.daybook.network

import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object VoiceTranscriptionCall {

    suspend fun read(signed: Request, client: OkHttpClient): JSONObject = coroutineScope {
        val call = client.newCall(signed)
        // Cancels the blocking HTTP call as soon as this scope is cancelled.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            // Started undispatched, so the cancel hook is in place before execute begins.
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            withContext(Dispatchers.IO) {
                call.execute().use { response ->
                    val source = response.body?.source() ?: throw IOException("voice response missing")
                    // More than 32768 bytes available means the body is too large.
                    if (source.request(32_769L)) {
                        throw IOException("voice response exceeds limit")
                    }
                    // Unparseable JSON becomes null, so an error status still raises ApiException
                    // rather than a parse failure.
                    val body = runCatching { JSONObject(source.readUtf8()) }.getOrNull()
                    ensureActive()
                    if (!response.isSuccessful) {
                        throw ApiException(
                            response.code,
                            body?.optString("code")?.takeIf(String::isNotBlank),
                            response.header("Retry-After")?.toLongOrNull(),
                            "voice request failed",
                        )
                    }
                    body ?: throw IOException("invalid voice response")
                }
            }
        } catch (exception: IOException) {
            // An IOException caused by cancelling the call surfaces as cancellation here instead.
            ensureActive()
            throw exception
        } finally {
            // Without this, coroutineScope would wait forever on the watcher.
            cancellation.cancel()
        }
    }
}
