/*
 * Empties the invite, password and confirmation states when its Compose disposable effect is
 * disposed, so the entries do not outlive the effect.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class UserIdentityClearEffect(
    private val invite: MutableState<String>,
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        invite.value = ""
        password.value = ""
        confirmation.value = ""
    }
}
