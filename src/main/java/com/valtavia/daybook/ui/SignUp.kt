/*
 * Creates an account from an invite and the entered details, then signs the user in directly on
 * success. It follows loginUser: busy is raised for the call, the old message is cleared, and any
 * failure's message goes both into gateMessage and into the LoginRequired gate.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun signUp(
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    invite: String,
    email: String,
    name: String,
    password: String,
    confirmation: String,
    gate: MutableState<AccessGate>
) {
    busy.value = true
    gateMessage.value = null
    // Password and confirmation are both passed on unchanged, with no local comparison here.
    runCatching { api.signup(invite, email, name, password, confirmation) }
        .onSuccess { snapshot ->
            gate.value = AccessGate.Authenticated(RestoredUser(snapshot, false))
        }
        .onFailure { error ->
            gateMessage.value = identityFailureMessage(error)
            gate.value = AccessGate.LoginRequired(gateMessage.value)
        }
    busy.value = false
}
