/*
 * Signs a user in and moves the access gate to match the outcome, with busy raised for the whole
 * call. Success wraps the returned snapshot as an authenticated user; any failure becomes a
 * readable message shown on the login gate.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun loginUser(
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    email: String,
    password: String,
    gate: MutableState<AccessGate>
) {
    busy.value = true
    // Cleared first so an earlier error does not stay visible during the new attempt.
    gateMessage.value = null
    runCatching { api.login(email, password) }
        .onSuccess { snapshot ->
            gate.value = AccessGate.Authenticated(RestoredUser(snapshot, false))
        }
        .onFailure { error ->
            gateMessage.value = identityFailureMessage(error)
            gate.value = AccessGate.LoginRequired(gateMessage.value)
        }
    // Runs after both outcomes because runCatching keeps exceptions from escaping.
    busy.value = false
}
