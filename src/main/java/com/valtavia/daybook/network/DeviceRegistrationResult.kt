/*
 * Plain data holder of four strings, with equality comparing all of them.
 */
package com.valtavia.daybook.network

data class DeviceRegistrationResult(
    val registrationId: String,
    val registrationEpoch: String,
    val status: String,
    val thumbprint: String,
)
