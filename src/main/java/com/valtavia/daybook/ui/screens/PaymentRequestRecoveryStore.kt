package com.valtavia.daybook.ui.screens

internal interface PaymentRequestRecoveryStore {
    /**
     * Defaults to the wall clock; pass a fixed time to test expiry.
     */
    fun load(
        scopeKey: String,
        nowEpochMillis: Long = System.currentTimeMillis()
    ): List<PendingPaymentRequest>

    fun save(
        scopeKey: String,
        records: List<PendingPaymentRequest>
    )
}
