/*
 * Runs a blocking call, reads the whole body as UTF-8 text within an 8 MiB cap and returns it as a
 * JSONObject. Non-success statuses become ApiException, and the success callback sees the response
 * only after the status check.
 */
package com.valtavia.daybook.network

import java.io.ByteArrayOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

private const val RESPONSE_BUFFER_BYTES = 65536

// Upper bound for a response body kept in memory (8 MiB).
private const val MAX_RESPONSE_BODY_BYTES = 8388608

private const val RESPONSE_SIZE_MESSAGE =
    "\uc11c\ubc84 \uc751\ub2f5\uc774 \uae30\uae30 \ucc98\ub9ac \ud55c\ub3c4\ub97c \ub118\uc5c8\uc2b5\ub2c8\ub2e4. \uc790\ub8cc\ub97c \uc800\uc7a5\ud558\uac70\ub098 \ub36e\uc5b4\uc4f0\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."

internal fun executeRequest(
    client: OkHttpClient,
    request: Request,
    onSuccessfulResponse: (Response) -> Unit,
): JSONObject = client.newCall(request).execute().use { response ->
    val raw = response.body?.byteStream()?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(RESPONSE_BUFFER_BYTES)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The cap applies to the running total, so the body fails as soon as it passes 8388608
            // bytes.
            if (total > MAX_RESPONSE_BODY_BYTES) {
                throw IllegalArgumentException(RESPONSE_SIZE_MESSAGE)
            }
            output.write(buffer, 0, read)
        }
        output.toString(Charsets.UTF_8.name())
    }.orEmpty()
    // Null when the body is empty or not a JSON object, so error details are then left absent.
    val body = runCatching { JSONObject(raw) }.getOrNull()
    // The Retry-After header wins; the body's retry_after is used only when the header is missing
    // or non-numeric and the value is positive.
    if (!response.isSuccessful) {
        throw ApiException(
            response.code,
            body?.optString("code")?.takeIf { it.isNotBlank() },
            response.header("Retry-After")?.toLongOrNull()
                ?: body?.optLong("retry_after")?.takeIf { it > 0 },
            "HTTP ${response.code} request failed",
        )
    }
    onSuccessfulResponse(response)
    // Parsed again outside runCatching, so a successful but non-JSON body throws from the
    // JSONObject constructor.
    JSONObject(raw)
}
