/*
 * Downloads an attachment into memory on the IO dispatcher and hands the bytes to a callback. A
 * failed HTTP status becomes an ApiException carrying the status, any non-blank JSON code and a
 * numeric Retry-After. On success the size is checked against the declared length before reading
 * and against the running total while reading, both capped at 20 MiB.
 */
package com.valtavia.daybook.network

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Upper bound for a downloaded attachment (20 MiB).
private const val MAX_ATTACHMENT_FILE_BYTES = 20971520L

private const val ATTACHMENT_SIZE_MESSAGE =
    "\ucca8\ubd80 \ud30c\uc77c \ud06c\uae30\uac00 \ud5c8\uc6a9 \ubc94\uc704\ub97c \ubc97\uc5b4\ub0ac\uc2b5\ub2c8\ub2e4."

internal suspend fun downloadAttachmentContent(
    request: Request,
    client: OkHttpClient,
    bytes: (ByteArray) -> Unit,
): JSONObject = withContext(Dispatchers.IO) {
    client.newCall(request).execute().use { response ->
        val body = response.body
        if (!response.isSuccessful) {
            // The error body is parsed best-effort; text that is not a JSON object yields null, so
            // the code field is then omitted.
            val errorParsed = runCatching { JSONObject(body?.string().orEmpty()) }.getOrNull()
            throw ApiException(
                response.code,
                errorParsed?.optString("code")?.takeIf { it.isNotBlank() },
                response.header("Retry-After")?.toLongOrNull(),
                "HTTP ${response.code} attachment download failed",
            )
        }
        val declaredLength = body?.contentLength() ?: -1L
        require(declaredLength <= MAX_ATTACHMENT_FILE_BYTES) { ATTACHMENT_SIZE_MESSAGE }
        // Presizes the buffer from the declared length; an unknown length (-1) or 0 starts at 64
        // KiB instead.
        val output = ByteArrayOutputStream(if (declaredLength > 0) declaredLength.toInt() else 64 * 1024)
        body!!.byteStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            var totalBytes = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                totalBytes += read.toLong()
                // Checked per chunk, so a body that omits or understates its length stops once
                // 20971520 bytes are exceeded rather than after reading everything.
                require(totalBytes <= MAX_ATTACHMENT_FILE_BYTES) { ATTACHMENT_SIZE_MESSAGE }
                output.write(buffer, 0, read)
            }
            // An empty body or one that differs from the declared length is rejected.
            require(totalBytes > 0 && (declaredLength < 0 || totalBytes == declaredLength)) {
                ATTACHMENT_SIZE_MESSAGE
            }
        }
        // The bytes leave through the callback; the returned JSONObject is always empty.
        bytes(output.toByteArray())
        JSONObject("{}")
    }
}
