/*
 * Enrollment failure carrying its reason, a policy-built message, and a prefixed diagnostic code.
 */
package com.valtavia.daybook.security

class DeviceEnrollmentUnsupportedException(
    val failure: DeviceEnrollmentFailure,
    cause: Throwable? = null
) : IllegalStateException(DeviceAttestationFailurePolicy.safeDiagnostic(failure), cause) {
    val diagnosticCode = "ANDROID_KEY_ATTESTATION_${failure.name}"
}
