/*
 * A no-argument callback that puts its fixed row into the shared confirmation state, so anything
 * reading recoveryConfirm then sees that row.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.PendingMessagingRequest

internal class PaymentRequestConfirmAction(
    private val row: PendingMessagingRequest,
    private val recoveryConfirm: MutableState<PendingMessagingRequest?>,
) : () -> Unit {
    override fun invoke() {
        recoveryConfirm.value = row
    }
}
