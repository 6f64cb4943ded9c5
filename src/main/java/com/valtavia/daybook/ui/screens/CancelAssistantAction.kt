package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi
import kotlinx.coroutines.CoroutineScope

/**
 * 제안된 액션을 취소한 뒤, 취소 결과와 관계없이 검토 중인 액션을 비웁니다.
 */
@Suppress("UnusedPrivateProperty")
private class CancelAssistantAction(
    private val api: DaybookApi,
    private val action: AssistantProposedAction,
    private val reviewing: MutableState<AssistantProposedAction?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The cancel call's result and any failure are discarded, so the review state is always
        // cleared.
        runCatching { api.cancelAssistantAction(action) }
        reviewing.value = null
    }
}
