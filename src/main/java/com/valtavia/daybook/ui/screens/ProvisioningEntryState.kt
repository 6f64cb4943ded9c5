/*
 * Holds Compose-observable provisioning form input and turns it into a ProvisioningSubmission. The
 * setters clamp text as it is typed, and canSubmit and submission read only the current mode's
 * fields. Changing mode keeps the other fields until clear, which leaves mode alone.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valtavia.daybook.network.ProvisioningInputPolicy

class ProvisioningEntryState {
    var mode by mutableStateOf(ProvisioningEntryMode.SHORT_CODE)

    var shortCode by mutableStateOf("")
        private set

    var legacyTicket by mutableStateOf("")
        private set

    var legacyAssetReference by mutableStateOf("")
        private set

    fun updateShortCode(value: String) {
        // Policy formatting runs first, then every hyphen is dropped and at most 31 characters are
        // kept.
        shortCode = ProvisioningInputPolicy.formatShortEntry(value)
            .replace("-", "")
            .take(31)
    }

    fun updateLegacyTicket(value: String) {
        legacyTicket = value.take(256)
    }

    fun updateLegacyAssetReference(value: String) {
        legacyAssetReference = value.take(120)
    }

    fun canSubmit(): Boolean = when (mode) {
        ProvisioningEntryMode.SHORT_CODE -> ProvisioningInputPolicy.isValidShortCode(shortCode)
        // Requires a ticket of 32 to 256 characters and a nonblank asset reference without
        // surrounding whitespace.
        ProvisioningEntryMode.LEGACY_TICKET -> legacyTicket.length in 32..256 &&
            legacyAssetReference.isNotBlank() &&
            legacyAssetReference == legacyAssetReference.trim()
    }

    fun submission(): ProvisioningSubmission = when (mode) {
        // Sends the normalized short code as the ticket, with an empty asset reference.
        ProvisioningEntryMode.SHORT_CODE -> ProvisioningSubmission(
            ticket = ProvisioningInputPolicy.normalizeShortCode(shortCode),
            legacyAssetReference = "",
        )
        ProvisioningEntryMode.LEGACY_TICKET -> ProvisioningSubmission(legacyTicket, legacyAssetReference)
    }

    fun clear() {
        shortCode = ""
        legacyTicket = ""
        legacyAssetReference = ""
    }
}
