package com.valtavia.daybook.ui.screens

import android.content.Context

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

/**
 * Keeps each account scope's records in the app's private preferences, as the codec encodes them
 * (the scope appears only as a hash). Records past their day are dropped when read.
 */
internal class PreferencesPaymentRequestRecoveryStore(context: Context) : PaymentRequestRecoveryStore {
    private val preferences = context.applicationContext.getSharedPreferences("payment_request_recovery", Context.MODE_PRIVATE)

    override fun load(scopeKey: String, nowEpochMillis: Long): List<PendingPaymentRequest> {
        val encoded = preferences.getString(PaymentRequestRecoveryCodec.storageKey(scopeKey), null) ?: return emptyList()
        val stored = PaymentRequestRecoveryCodec.decodeStored(scopeKey, encoded, nowEpochMillis)
        if (stored.expiredCount > 0) save(scopeKey, stored.active)
        return stored.active
    }

    override fun save(scopeKey: String, records: List<PendingPaymentRequest>) {
        preferences.edit().putString(PaymentRequestRecoveryCodec.storageKey(scopeKey), PaymentRequestRecoveryCodec.encode(scopeKey, records)).commit()
    }
}
