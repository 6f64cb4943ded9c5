/*
 * Runs a manual sync and hands any failure to handleOnlineFailure, tagged as the sync flow,
 * together with the error state and the login callback.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.ui.components.UserFacingFlow

/** 수동 동기화를 수행하고 결과를 화면에 표시합니다. */
internal suspend fun syncNowAndReport(
    coordinator: SyncCoordinator,
    store: SecureSessionStore,
    syncError: MutableState<String?>,
    requireLogin: (String) -> Unit,
) {
    // Reset first so only this attempt's failure is shown; success leaves it null.
    syncError.value = null
    runCatching { coordinator.syncNow() }.onFailure {
        // Nothing is rethrown here, so callers do not see the exception.
        handleOnlineFailure(
            sessionStore = store,
            onRouteToIdentityFailure = requireLogin,
            errorMessage = syncError,
            error = it,
            flow = UserFacingFlow.SYNC,
        )
    }
}
