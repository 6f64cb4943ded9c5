/*
 * Cancels a proposed assistant draft on the server inside the caller's coroutine. It raises the
 * saving flag around the call, then either dismisses or shows an error.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi

internal suspend fun cancelAssistantAction(
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DaybookApi,
    target: AssistantProposedAction,
    onDismiss: () -> Unit,
    onAuthenticationRequired: (String) -> Unit,
) {
    saving.value = true
    error.value = null
    runCatching { api.cancelAssistantAction(target) }
        .onSuccess { onDismiss() }
        .onFailure {
            // The generic error replaces the cleared one only when the auth-failure hook returns
            // false.
            if (!notifyAssistantAuthFailure(onAuthenticationRequired, it)) {
                error.value = "초안을 취소하지 못했습니다. 다시 시도해 주세요."
            }
        }
    saving.value = false
}
