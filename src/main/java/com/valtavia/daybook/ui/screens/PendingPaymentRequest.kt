/*
 * Bundles one request's customer, message snapshot, stage and creation time as an immutable value.
 */
package com.valtavia.daybook.ui.screens

data class PendingPaymentRequest(
    val customerId: String,
    val requestId: String,
    val messageSnapshot: String,
    val stage: PaymentRequestHandoffStage,
    val createdAtEpochMillis: Long,
)
