/*
 * Selects which input ProvisioningEntryState validates and submits: short code or legacy ticket.
 */
package com.valtavia.daybook.ui.screens

enum class ProvisioningEntryMode {
    SHORT_CODE,
    LEGACY_TICKET,
}
