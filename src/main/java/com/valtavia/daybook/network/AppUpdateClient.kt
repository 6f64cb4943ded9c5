/*
 * Fetches the latest update metadata with OkHttp and hands the decoded text, with the official
 * download URLs, to AppUpdateMetadata.parse. latest first checks the configured URLs. awaitBody
 * then turns OkHttp's asynchronous callback into a cancellable coroutine and caps the body at 32
 * KiB. The bytes are decoded as strict UTF-8, and URL, transport, status, size and encoding
 * failures all surface as IOException.
 */
package com.valtavia.daybook.network

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AppUpdateClient(
    private val apiBaseUrl: String = ServerEndpoint.update().baseUrl,
    private val publicOrigin: String = ServerEndpoint.update().publicOrigin,
    private val apiPathPrefix: String = ServerEndpoint.update().pathPrefix,
    private val debugBuild: Boolean = false,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(8, TimeUnit.SECONDS)
        .build(),
) {
    val officialDownloadPageUrl = "$publicOrigin$apiPathPrefix/download"
    val officialApkBaseUrl = "$publicOrigin$apiPathPrefix/downloads/"
    /**
     * In release builds this must equal the URL rebuilt from publicOrigin and apiPathPrefix, so
     * apiBaseUrl has to be exactly publicOrigin followed by apiPathPrefix.
     */
    private val metadataUrl = "$apiBaseUrl/updates/latest?schema=2"

    suspend fun latest(expectedCertificateSha256: String?): AppUpdateMetadata {
        // Runs before any request is made, so a misconfigured release build fails without
        // contacting the server.
        validateConfiguredUrls()
        val request = Request.Builder()
            .url(metadataUrl)
            .get()
            .header("Accept", "application/json")
            .build()
        val body = awaitBody(request)
        // REPORT makes invalid bytes throw instead of being replaced with U+FFFD, so corrupted
        // metadata is rejected rather than parsed with substitute characters.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = try {
            decoder.decode(ByteBuffer.wrap(body)).toString()
        } catch (cause: Exception) {
            throw IOException("update metadata is not UTF-8", cause)
        }
        return AppUpdateMetadata.parse(
            text,
            "com.valtavia.daybook".removeSuffix(".debug"),
            officialDownloadPageUrl,
            officialApkBaseUrl,
            if (debugBuild) null else expectedCertificateSha256,
        )
    }

    private suspend fun awaitBody(request: Request): ByteArray = suspendCancellableCoroutine { continuation ->
        val call = http.newCall(request)
        // Cancelling the coroutine also cancels the HTTP call, so an abandoned check does not
        // leave the request running.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(
            object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    continuation.resumeFailure(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response on every path, including the status and size
                        // throws below.
                        val bytes = response.use {
                            if (!it.isSuccessful) {
                                throw IOException("update metadata HTTP ${it.code}")
                            }
                            val body = it.body ?: throw IOException("update metadata body is missing")
                            // contentLength is -1 when the server declares no length, which passes
                            // here, and the buffered check below covers that case. A declared
                            // 40000 bytes fails at once.
                            if (body.contentLength() > 32 * 1024L) {
                                throw IOException("update metadata body is too large")
                            }
                            // Buffer one byte past the limit to detect oversized bodies without a declared length.
                            val source = body.source()
                            source.request(32 * 1024L + 1)
                            if (source.buffer.size > 32 * 1024L) {
                                throw IOException("update metadata body is too large")
                            }
                            // After the check above, the source ran out before 32769 bytes, so
                            // this returns the whole body of at most 32768 bytes.
                            source.readByteArray()
                        }
                        continuation.resume(bytes) { _, _, _ -> }
                    } catch (cause: Exception) {
                        continuation.resumeFailure(cause)
                    }
                }
            },
        )
    }

    private fun <T> CancellableContinuation<T>.resumeFailure(error: Throwable) {
        resumeWith(Result.failure(error))
    }

    // Release builds must fetch metadata from the public origin over HTTPS.
    private fun validateConfiguredUrls() {
        val expectedMetadataUrl = "$publicOrigin$apiPathPrefix/updates/latest?schema=2"
        if (!debugBuild && metadataUrl != expectedMetadataUrl) {
            throw IOException("release update endpoint is not on the public origin")
        }
        // Debug builds skip both checks, so any host and scheme are accepted there.
        if (!debugBuild &&
            (
                !metadataUrl.startsWith("https://") ||
                    !officialDownloadPageUrl.startsWith("https://") ||
                    !officialApkBaseUrl.startsWith("https://")
                )
        ) {
            throw IOException("release update URLs must use HTTPS")
        }
    }
}
