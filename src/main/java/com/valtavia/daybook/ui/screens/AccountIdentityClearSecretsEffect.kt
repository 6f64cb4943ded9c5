/*
 * Blanks the password and confirmation states when its Compose disposable effect is disposed, so
 * typed secrets do not linger.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class AccountIdentityClearSecretsEffect(
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        password.value = ""
        confirmation.value = ""
    }
}
