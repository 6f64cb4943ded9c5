package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.BusinessRegistrationRecognitionCoordinator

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
            // Any state other than SUCCEEDED, including one still in progress, shows the label for
            // the job's error code.
            workspace.message = if (it.job.state == "SUCCEEDED") {
                "읽은 값을 원본과 대조한 뒤 입력칸에 가져오세요."
            } else {
                businessRecognitionFailureLabel(it.job.errorCode)
            }
        }
        .onFailure { workspace.message = recognitionFailure(it) }
    // runCatching captures a failed refresh, so this reset follows either branch.
    workspace.busy = false
}
