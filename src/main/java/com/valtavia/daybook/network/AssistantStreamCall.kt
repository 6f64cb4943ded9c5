/*
 * Runs a streaming HTTP request for an assistant query and passes each decoded server-sent event
 * to a callback, returning the decoder's final JSON. The blocking OkHttp call runs on the IO
 * dispatcher, while a sibling coroutine cancels it when the scope is cancelled. Each body line
 * goes to AssistantStreamDecoder, and any event it yields is delivered on the caller's context.
 * Reading stops once the decoder reports completion or the body runs out, and then finish()
 * produces the result.
 */
package com.valtavia.daybook.network

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal object AssistantStreamCall {
    suspend fun read(
        signed: Request,
        client: OkHttpClient,
        request: AssistantQueryRequest,
        onEvent: suspend (AssistantStreamEvent) -> Unit,
    ): JSONObject = coroutineScope {
        // Without the Job, withContext keeps the IO block's job when switching back, so onEvent
        // runs on the caller's dispatcher but stays cancellable with this scope.
        val callerContext = currentCoroutineContext().minusKey(Job)
        val call =
            client.newCall(
                signed.newBuilder().header("Accept", "text/event-stream").build(),
            )
        // Cancels the blocking HTTP call as soon as this scope is cancelled.
        val cancellation =
            launch(start = CoroutineStart.UNDISPATCHED) {
                // Starting undispatched runs this up to awaitCancellation at once, so the finally
                // is in place before execute() blocks.
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
        try {
            withContext(Dispatchers.IO) {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        // Reads at most 16 KiB of the error body without consuming it. A body that
                        // is not JSON leaves code null.
                        val body = response.peekBody(16 * 1024L).string()
                        val json = runCatching { JSONObject(body) }.getOrNull()
                        throw ApiException(
                            status = response.code,
                            code = json?.optString("code")?.takeIf { it.isNotBlank() },
                            retryAfterSeconds = response.header("Retry-After")?.toLongOrNull(),
                            message = "assistant HTTP request failed",
                        )
                    }
                    val mediaType =
                        response.header("Content-Type")
                            ?.substringBefore(';')
                            ?.trim()
                            ?.lowercase(Locale.ROOT)
                    // Parameters and case are dropped, so "Text/Event-Stream; charset=utf-8"
                    // passes, while a missing header fails.
                    if (mediaType != "text/event-stream") {
                        throw IOException("assistant stream content type mismatch")
                    }
                    val source = response.body?.source()
                        ?: throw IOException("assistant stream missing")
                    val parser = AssistantStreamDecoder(request)
                    try {
                        // Stops as soon as the decoder sets completed, even if bytes remain. A
                        // line over 3 MiB, or one missing its newline, throws an EOFException.
                        while (parser.completed == null && !source.exhausted()) {
                            currentCoroutineContext().ensureActive()
                            val event =
                                parser.line(source.readUtf8LineStrict(3L * 1024 * 1024))
                            if (event != null) {
                                withContext(callerContext) { onEvent(event) }
                            }
                        }
                        currentCoroutineContext().ensureActive()
                        parser.finish()
                    } catch (cause: ApiException) {
                        // Also covers finish(). It keeps mid-stream errors distinct from the
                        // ApiException thrown for a non-success status.
                        throw AssistantStreamInterrupted(cause)
                    }
                }
            }
        } catch (cause: IOException) {
            // An I/O failure caused by cancellation surfaces as cancellation instead.
            currentCoroutineContext().ensureActive()
            throw cause
        } finally {
            // Without this, coroutineScope would wait forever on the watcher.
            cancellation.cancel()
        }
    }
}
