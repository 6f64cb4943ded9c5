/*
 * Wraps a provisioning entry state as a Compose effect result that clears it on disposal.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class ProvisioningEntryDisposable(
    private val provisioningEntry: ProvisioningEntryState,
) : DisposableEffectResult {
    override fun dispose() {
        provisioningEntry.clear()
    }
}
