/*
 * Lists the reasons device key attestation enrollment can be unsupported.
 */
package com.valtavia.daybook.security

enum class DeviceEnrollmentFailure {
    DEVICE_ID_ATTESTATION_UNAVAILABLE,
    ATTESTATION_KEYS_UNAVAILABLE,
    STRONGBOX_UNAVAILABLE,
    HARDWARE_ATTESTATION_UNAVAILABLE
}
