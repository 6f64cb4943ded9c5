/*
 * Holds one licence token together with its decoded claims, key thumbprint and the trusted-time,
 * elapsed-realtime and boot-count values recorded with it.
 */
package com.valtavia.daybook.security

data class LeaseSnapshot(
    val compact: String,
    val expiresAtEpoch: Long,
    val issuedAtEpoch: Long,
    val deviceId: String,
    val shopId: String,
    val writerEpoch: Long,
    val authEpoch: String,
    val keyThumbprint: String,
    val trustedServerEpoch: Long,
    val maxObservedUtc: Long,
    val elapsedRealtimeAtTrust: Long,
    val bootCount: Int,
)
