/*
 * Rejects a provisioning result whose key thumbprint differs from the device's live thumbprint;
 * otherwise returns the result unchanged.
 */
package com.valtavia.daybook.network

internal object ProvisioningResponsePolicy {
    fun requireLiveKey(result: ProvisioningResult, liveThumbprint: String): ProvisioningResult {
        require(result.thumbprint == liveThumbprint) {
            "provisioning response key does not match this device"
        }
        return result
    }
}
