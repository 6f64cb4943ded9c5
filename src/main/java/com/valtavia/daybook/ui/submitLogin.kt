/*
 * Logs in from the UI with the busy flag raised around the API call. Success opens the
 * Authenticated gate with the returned account; failure shows a readable message and returns the
 * gate to LoginRequired.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun submitLogin(
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    login: String,
    password: String,
    gate: MutableState<AccessGate>,
) {
    busy.value = true
    // Clearing first drops a message left from an earlier attempt.
    gateMessage.value = null
    runCatching { api.accountLogin(login, password) }
        .onSuccess { gate.value = AccessGate.Authenticated(RestoredUser(it, false)) }
        .onFailure {
            gateMessage.value = identityFailureMessage(it)
            gate.value = AccessGate.LoginRequired(gateMessage.value)
        }
    busy.value = false
}
