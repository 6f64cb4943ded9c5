/*
 * Reads a business registration document into a recognition result for a screen. A workspace holds
 * Compose state for the latest result, a busy flag and a user message, and launches its work in
 * the given scope. readSource claims the pending photo for this workspace's scopeKey, loads its
 * bytes through readBusinessRegistrationSource and submits them to the coordinator, while recover
 * asks the coordinator for an earlier job. Both paths turn the job state or any failure into
 * message text, and composables reach the workspace through LocalBusinessRegistrationWorkspace.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator
import com.valtavia.daybook.network.BusinessRegistrationRecognitionResult
import com.valtavia.daybook.network.onelCreditErrorMessage
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BusinessRegistrationWorkspace(
    private val context: Context,
    val scopeKey: String,
    val coordinator: BusinessRegistrationRecognitionCoordinator,
    val scope: CoroutineScope,
) {
    /**
     * These are Compose snapshot state, so screens reading them recompose when a launched job
     * assigns them.
     */
    var result by mutableStateOf<BusinessRegistrationRecognitionResult?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var openStoreRequest by mutableStateOf<String?>(null)

    fun recover() {
        // Recovery runs only on an idle workspace with no result yet, so it never overwrites a
        // fresh read or overlaps one.
        if (busy || result != null) return
        busy = true
        scope.launch {
            try {
                val recovered = coordinator.recover()
                if (recovered != null) {
                    result = recovered
                    message = when (recovered.job.state) {
                        "SUCCEEDED" -> "이전에 읽은 값을 복구했습니다. 원본과 대조한 뒤 입력칸에 가져오세요."
                        "FAILED", "CANCELLED" -> businessRecognitionFailureLabel(recovered.job.errorCode)
                        else -> "인식이 진행 중입니다. 같은 작업의 현재 상태를 다시 확인할 수 있습니다."
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the scope can stop the job; only other failures
                // become a message.
                throw error
            } catch (error: Throwable) {
                message = businessRegistrationSourceFailure(error)
            } finally {
                busy = false
            }
        }
    }

    fun readSource(photos: BusinessRegistrationPhotoCoordinator, id: String) {
        if (busy) return
        // Only the pending photo whose id matches proceeds; a stale or missing id makes the call a
        // silent no-op.
        val pending = photos.pendingFor(scopeKey)?.takeIf { it.id == id } ?: return
        // If the claim fails, nothing has changed yet, so busy stays false.
        photos.claim(scopeKey, id) ?: return
        busy = true
        message = "사업자등록증의 글자를 읽고 있습니다…"
        scope.launch {
            try {
                val (bytes, mimeType) = readBusinessRegistrationSource(context, pending.uri)
                // The coordinator gets a callback that consumes the photo, so the photo is marked
                // used only from inside the submit call.
                result = coordinator.submit(bytes, mimeType) {
                    photos.consume(scopeKey, id)
                }
                message = when (result?.job?.state) {
                    "SUCCEEDED" -> "읽은 값을 원본과 대조한 뒤 입력칸에 가져오세요. 아직 저장되지 않았습니다."
                    "FAILED", "CANCELLED" -> businessRecognitionFailureLabel(result?.job?.errorCode)
                    else -> "인식이 진행 중입니다. 같은 작업의 현재 상태를 다시 확인할 수 있습니다."
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                message = businessRegistrationSourceFailure(error)
            } finally {
                // The claim is released on success, failure and cancellation alike, so a photo
                // that was not consumed can be read again.
                photos.releaseClaim(scopeKey, id)
                busy = false
            }
        }
    }
}

/**
 * It defaults to null, so composables outside a provider must handle having no workspace.
 */
internal val LocalBusinessRegistrationWorkspace: ProvidableCompositionLocal<BusinessRegistrationWorkspace?> =
    staticCompositionLocalOf { null }

internal fun businessRegistrationSourceFailure(error: Throwable): String {
    val code = (error as? ApiException)?.code
    // A credit message wins first, then the three storage and provider codes, then a non-blank
    // exception message, then the generic text.
    return onelCreditErrorMessage(code) ?: when (code) {
        "ATTACHMENT_STORAGE_FULL" -> "첨부 공간이 가득 찼습니다. 입력칸에 직접 작성해 저장할 수 있습니다."
        "ATTACHMENT_STORAGE_UNAVAILABLE" -> "원본 저장소를 사용할 수 없습니다. 입력칸에 직접 작성해 저장할 수 있습니다."
        "RECOGNITION_PROVIDER_UNAVAILABLE" -> "자동 읽기 기능에 연결할 수 없습니다. 입력칸에 직접 작성해 저장할 수 있습니다."
        else -> error.message?.takeIf(String::isNotBlank)
            ?: "사업자등록증을 읽지 못했습니다. 입력한 내용은 그대로 유지됩니다."
    }
}

internal suspend fun readBusinessRegistrationSource(
    context: Context,
    uri: Uri,
): Pair<ByteArray, String> = withContext(Dispatchers.IO) {
    // The MIME type is lowercased so that, for example, IMAGE/PNG still matches the allow-list.
    val type = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        ?: throw IllegalArgumentException("선택한 파일 종류를 확인할 수 없습니다.")
    require(type in setOf("image/jpeg", "image/png", "image/webp", "application/pdf")) {
        "사진 또는 PDF 파일을 선택해 주세요."
    }
    val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        var total = 0
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read adds nothing, so the loop simply reads again.
            if (read == 0) continue
            total += read
            // The running total is checked before writing, so a file over 20 × 1024 × 1024 =
            // 20,971,520 bytes throws without buffering the chunk that crosses the limit.
            require(total <= 20 * 1024 * 1024) { "사업자등록증 파일은 20MB 이하여야 합니다." }
            output.write(buffer, 0, read)
        }
        // A stream that ends before yielding any byte is rejected, so an empty byte array is never
        // returned.
        require(total > 0) { "빈 파일은 읽을 수 없습니다." }
        output.toByteArray()
    } ?: throw IllegalArgumentException("선택한 파일을 읽을 수 없습니다.")
    bytes to type
}
