/*
 * Hands disposal of its Compose effect to the provisioning entry's clear call.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class DeviceActivationClearEffect(
    private val entry: ProvisioningEntryState,
) : DisposableEffectResult {
    override fun dispose() {
        entry.clear()
    }
}
