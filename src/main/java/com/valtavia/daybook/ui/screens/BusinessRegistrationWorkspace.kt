package com.valtavia.daybook.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator
import com.valtavia.daybook.network.BusinessRegistrationRecognitionResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BusinessRegistrationWorkspace(
    private val context: Context,
    val scopeKey: String,
    val coordinator: BusinessRegistrationRecognitionCoordinator,
    val scope: CoroutineScope,
) {
    var result by mutableStateOf<BusinessRegistrationRecognitionResult?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)
    var openStoreRequest by mutableStateOf<String?>(null)

    fun recover() {
        // Skips while another read runs or once a result exists, so a recovered job never
        // overwrites a fresh one.
        if (busy || result != null) return
        busy = true
        scope.launch {
            try {
                val recovered = coordinator.recover()
                // A null recovery leaves result and message unchanged.
                if (recovered != null) {
                    result = recovered
                    message = if (recovered.job.state == "SUCCEEDED") {
                        "이전에 읽은 값을 복구했습니다. 원본과 대조한 뒤 입력칸에 가져오세요."
                    } else {
                        businessRecognitionFailureLabel(recovered.job.errorCode)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown before the Throwable catch so a cancelled scope stops instead of
                // showing a failure message.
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
        val pending = photos.pendingFor(scopeKey)?.takeIf { it.id == id } ?: return
        // Nothing starts unless this id is still pending and its claim succeeds; busy stays false
        // then.
        photos.claim(scopeKey, id) ?: return
        // Set before launching so a second call returns at the busy check before the coroutine
        // runs.
        busy = true
        message = "사업자등록증의 글자를 읽고 있습니다…"
        scope.launch {
            try {
                val (bytes, mimeType) = readBusinessRegistrationSource(context, pending.uri)
                // Consuming the photo is left to submit's callback.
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
                // Runs on success, failure and cancellation, before busy clears.
                photos.releaseClaim(scopeKey, id)
                busy = false
            }
        }
    }
}
