/*
 * Asks the server to end the session and reports the outcome through shared message state, ending
 * the flow only when logout is confirmed.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.screens.identityFailureMessage

/** 현재 세션을 로그아웃하고 결과를 화면에 표시합니다. */
internal suspend fun logoutAndReport(
    api: DaybookApi,
    logoutMessage: MutableState<String?>,
    endFlow: () -> Unit,
) {
    // Clears any earlier message so a stale error isn't shown during a retry.
    logoutMessage.value = null
    runCatching { api.logout() }
        .onSuccess { confirmed ->
            if (confirmed) {
                endFlow()
            } else {
                // A false reply keeps the user in the flow with a retry hint.
                logoutMessage.value = "서버에서 로그아웃을 확인하지 못했습니다. 연결을 확인한 뒤 다시 시도하세요."
            }
        }
        .onFailure { logoutMessage.value = identityFailureMessage(it) }
}
