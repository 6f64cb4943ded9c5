/*
 * Bundles an id, a scope hash and a business registration return outcome.
 */
package com.valtavia.daybook.ui.screens

internal data class ReturnedBusinessSource(
    val id: String,
    val scopeHash: String,
    val outcome: BusinessRegistrationReturnOutcome,
)
