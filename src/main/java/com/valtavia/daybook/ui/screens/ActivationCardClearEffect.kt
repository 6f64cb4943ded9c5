/*
 * Resets the card text state to empty when its Compose disposable effect is disposed.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ActivationCardClearEffect(
    private val card: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        card.value = ""
    }
}
