/*
 * Result of input validation; the asset reference is null for short codes.
 */
package com.valtavia.daybook.network

internal data class ProvisioningInput(
    val ticket: String,
    val kind: ProvisioningTicketKind,
    val legacyAssetReference: String?,
)
