/*
 * Carries a provisioning request's outcome; only deviceId is nullable.
 */
package com.valtavia.daybook.network

data class ProvisioningResult(
    val requestId: String,
    val deviceId: String?,
    val shopId: String,
    val status: String,
    val thumbprint: String,
    val reviewStatus: String,
)
