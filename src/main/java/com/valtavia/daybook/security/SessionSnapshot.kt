/*
 * Holds the device session record that SecureSessionStore saves and reads, one field per JSON key.
 */
package com.valtavia.daybook.security

data class SessionSnapshot(
    val accessToken: String,
    val expiresAtEpoch: Long,
    val deviceId: String,
    val shopId: String,
    val writerEpoch: Long,
    val datasetEpoch: String,
    val authEpoch: String,
    val serverEpoch: Long,
    val elapsedRealtimeAtServer: Long,
    val bootCount: Int,
)
