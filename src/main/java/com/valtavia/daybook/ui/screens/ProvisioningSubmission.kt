/*
 * Immutable value pairing a ticket string with a legacy asset reference.
 */
package com.valtavia.daybook.ui.screens

data class ProvisioningSubmission(
    val ticket: String,
    val legacyAssetReference: String,
)
