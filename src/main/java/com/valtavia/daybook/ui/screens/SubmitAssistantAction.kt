package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi
import kotlinx.coroutines.CoroutineScope

/**
 * 제안된 액션의 최신 상태를 다시 조회해 검토 안내 문구를 갱신합니다.
 */
@Suppress("UnusedPrivateProperty")
private class SubmitAssistantAction(
    private val api: DaybookApi,
    private val action: AssistantProposedAction,
    private val reviewMessage: MutableState<String?>,
) {
    /**
     * Only PROPOSED and REVIEWING count as still open. Any other status, including one this screen
     * does not know, shows the expired-or-cancelled message.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { api.assistantAction(action.actionId) }
            .onSuccess { updated ->
                reviewMessage.value = if (updated.status in setOf("PROPOSED", "REVIEWING")) {
                    "세금 분류와 증빙을 선택한 뒤 터치로 저장할 수 있습니다. 현재 저장 연결은 준비 중입니다."
                } else {
                    "초안이 만료되었거나 취소되었습니다. 다시 요청해 주세요."
                }
            }.onFailure {
                // A failed lookup is reported, not rethrown, so the caller's coroutine keeps
                // running.
                reviewMessage.value = "최신 초안을 확인하지 못했습니다. 다시 요청해 주세요."
            }
    }
}
