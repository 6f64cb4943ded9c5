/*
 * Creates an account and signs the user in with it, using the same busy, message and gate handling
 * as login. The API receives email, password, name and confirmation.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun submitSignup(
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    email: String,
    password: String,
    name: String,
    confirmation: String,
    gate: MutableState<AccessGate>,
) {
    busy.value = true
    gateMessage.value = null
    runCatching { api.accountSignup(email, password, name, confirmation) }
        .onSuccess { gate.value = AccessGate.Authenticated(RestoredUser(it, false)) }
        .onFailure {
            gateMessage.value = identityFailureMessage(it)
            // Passes the message just set, so the LoginRequired gate can display why signup
            // failed.
            gate.value = AccessGate.LoginRequired(gateMessage.value)
        }
    busy.value = false
}
