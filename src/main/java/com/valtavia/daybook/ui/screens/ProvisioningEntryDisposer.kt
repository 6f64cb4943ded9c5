package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/** composition에서 벗어날 때 프로비저닝 입력 상태를 비운다. */
internal class ProvisioningEntryDisposer(
    private val provisioningEntry: ProvisioningEntryState,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs on every disposal, including configuration changes.
        provisioningEntry.clear()
    }
}
