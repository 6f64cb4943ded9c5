/*
 * Streams the raw audio of a signed speech request to a callback in chunks that hold whole 16-bit
 * samples. The blocking OkHttp call runs on the IO dispatcher, while a sibling coroutine cancels
 * that call if the scope is cancelled. A failed response becomes an ApiException built from a
 * size-capped error body. A successful response must declare 24 kHz mono signed 16-bit
 * little-endian PCM, and every buffer is zero-filled after use.
 */
package com.valtavia.daybook.network

import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object VoiceSpeechCall {
    const val SAMPLE_RATE = 24_000
    /**
     * Cap of 5,760,000 bytes: 24,000 samples per second times 2 bytes per sample times 120 seconds
     * of mono audio.
     */
    const val MAX_BYTES = SAMPLE_RATE * 2 * 120

    suspend fun read(
        signed: Request,
        client: OkHttpClient,
        onPcm: suspend (ByteArray) -> Unit,
    ): JSONObject = coroutineScope {
        val call = client.newCall(signed)
        // UNDISPATCHED makes the watcher reach awaitCancellation before the blocking execute
        // starts, so cancelling the scope cancels the OkHttp call; the outer finally cancels the
        // watcher so the scope can complete.
        val cancelWatch = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (cancelled: Throwable) {
                call.cancel()
                throw cancelled
            }
        }
        try {
            withContext(Dispatchers.IO) {
                call.execute().use { response ->
                    val body = response.body ?: throw IOException("speech response missing")
                    val bodySource = body.source()
                    if (!response.isSuccessful) {
                        // request returns true only if more than 32,768 bytes can be buffered, so
                        // an error body is read only when it holds at most 32,768 bytes.
                        if (bodySource.request(32_769L)) {
                            throw IOException("speech error exceeds limit")
                        }
                        // A body that is not JSON gives a null code instead of a parse failure.
                        val errorBody = runCatching { JSONObject(bodySource.readUtf8()) }.getOrNull()
                        throw ApiException(
                            response.code,
                            errorBody?.optString("code")?.takeIf(String::isNotBlank),
                            response.header("Retry-After")?.toLongOrNull(),
                            "speech request failed",
                        )
                    }
                    val contentType = response.header(
                        "Content-Type"
                    )?.substringBefore(';')?.trim() ?: ""
                    val audioFormat = contentType == "application/octet-stream" &&
                        response.header("X-Audio-Sample-Rate") == SAMPLE_RATE.toString() &&
                        response.header("X-Audio-Channels") == "1" &&
                        response.header("X-Audio-Encoding") == "pcm_s16le"
                    if (!audioFormat) throw IOException("unsupported speech audio format")
                    // An unknown length reports -1 and passes this check; the running count in the
                    // loop enforces the cap either way.
                    if (body.contentLength() > MAX_BYTES) throw IOException("speech audio exceeds limit")
                    val buffer = ByteArray(4800)
                    var pendingSample: Byte? = null
                    var emitted = 0
                    try {
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val readCount = bodySource.read(buffer)
                            if (readCount == -1) break
                            if (readCount == 0) continue
                            emitted += readCount
                            if (emitted > MAX_BYTES) throw IOException("speech audio exceeds limit")
                            // An odd trailing byte is carried over so each emitted chunk holds whole 16-bit samples.
                            val carried = pendingSample
                            val prefixed = ByteArray((if (carried != null) 1 else 0) + readCount)
                            val offset = if (carried != null) {
                                prefixed[0] = carried
                                1
                            } else {
                                0
                            }
                            buffer.copyInto(prefixed, destinationOffset = offset, startIndex = 0, endIndex = readCount)
                            // Clearing the low bit rounds down to an even count: a carried byte
                            // plus 4,800 read bytes gives 4,801, so 4,800 are emitted and the last
                            // byte is carried.
                            val aligned = prefixed.size and 1.inv()
                            pendingSample = if (aligned < prefixed.size) prefixed.last() else null
                            try {
                                if (aligned > 0) {
                                    val pcm = if (aligned == prefixed.size) prefixed else prefixed.copyOf(aligned)
                                    try {
                                        onPcm(pcm)
                                    } finally {
                                        // Each chunk is wiped after onPcm returns, so a callback
                                        // that keeps the data must copy it.
                                        pcm.fill(0)
                                    }
                                }
                            } finally {
                                prefixed.fill(0)
                            }
                        }
                    } finally {
                        buffer.fill(0)
                    }
                    currentCoroutineContext().ensureActive()
                    // An empty stream or a leftover half sample counts as truncated audio.
                    if (emitted == 0 || pendingSample != null) {
                        throw IOException("incomplete speech audio")
                    }
                    // The result has no fields; the audio reaches the caller only through onPcm.
                    JSONObject()
                }
            }
        } catch (cause: IOException) {
            // If the scope was cancelled, the cancellation exception is thrown instead of the
            // IOException raised by the cancelled call.
            currentCoroutineContext().ensureActive()
            throw cause
        } finally {
            cancelWatch.cancel()
        }
    }
}
