/*
 * Returns fixed attestation labels; both functions reject the software path, which is marked
 * unavailable.
 */
package com.valtavia.daybook.network

object BuildAttestation {
    val softwareEnrollmentAvailable: Boolean = false

    fun kind(software: Boolean): String {
        require(!software)
        return "ANDROID_KEY_ATTESTATION"
    }

    fun securityLevel(software: Boolean): String {
        require(!software)
        return "UNKNOWN"
    }
}
