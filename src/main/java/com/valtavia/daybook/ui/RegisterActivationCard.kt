/*
 * Enrolls an activation card. On success it refreshes the held enrollment and sends the gate to
 * user checking, not straight to authenticated. A progress message shows during the call, and a
 * failure replaces it with a readable error while leaving the gate unchanged.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun registerActivationCard(
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    card: String,
    secureStore: SecureSessionStore,
    enrollment: MutableState<EnrollmentSnapshot?>,
    gate: MutableState<AccessGate>
) {
    busy.value = true
    gateMessage.value = "등록 중…"
    runCatching {
        api.registerActivationCard(
            card,
            "0.3.30",
            false
        )
    }.onSuccess {
        // Re-read only after success, so a failed attempt keeps the earlier snapshot.
        enrollment.value = secureStore.enrollment()
        gateMessage.value = null
        gate.value = AccessGate.CheckingUser
    }.onFailure { error ->
        gateMessage.value = identityFailureMessage(error)
    }
    busy.value = false
}
