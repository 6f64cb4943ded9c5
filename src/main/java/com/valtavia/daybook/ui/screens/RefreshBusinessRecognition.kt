package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator
import kotlin.coroutines.cancellation.CancellationException

/** 서버에서 인식 작업 상태를 다시 읽어 작업 공간의 결과와 안내 문구를 갱신한다. */
internal suspend fun refreshBusinessRecognition(
    workspace: BusinessRegistrationWorkspace,
    coordinator: BusinessRegistrationRecognitionCoordinator,
) {
    // With no current result there is nothing to refresh, and busy is never set.
    val current = workspace.result ?: return
    workspace.busy = true
    runCatching { coordinator.refresh(current) }
        .onSuccess {
            workspace.result = it
            // A failed or cancelled job shows the label for its error code; one still in progress
            // says so.
            workspace.message = when (it.job.state) {
                "SUCCEEDED" -> "읽은 값을 원본과 대조한 뒤 입력칸에 가져오세요."
                "FAILED", "CANCELLED" -> businessRecognitionFailureLabel(it.job.errorCode)
                else -> "인식이 진행 중입니다. 같은 작업의 현재 상태를 다시 확인할 수 있습니다."
            }
        }
        .onFailure {
            if (it is CancellationException) {
                workspace.busy = false
                throw it
            }
            workspace.message = recognitionFailure(it)
        }
    // runCatching captures a failed refresh, so this reset follows either branch.
    workspace.busy = false
}
