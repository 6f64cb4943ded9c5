/*
 * Classifies exceptions from attestation key generation into DeviceEnrollmentFailure categories
 * and gives fixed diagnostic text for each. unsupported wraps known security exceptions in a
 * DeviceEnrollmentUnsupportedException with the original as cause and returns null for others. For
 * a ProviderException it refines the category from a KeyStoreException error code found in the
 * cause chain.
 */
package com.valtavia.daybook.security

import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.StrongBoxUnavailableException
import java.security.GeneralSecurityException
import java.security.ProviderException

object DeviceAttestationFailurePolicy {
    /**
     * Each category maps to constant text, so nothing from the exception itself reaches the
     * message.
     */
    fun safeDiagnostic(failure: DeviceEnrollmentFailure): String = when (failure) {
        DeviceEnrollmentFailure.DEVICE_ID_ATTESTATION_UNAVAILABLE ->
            "device properties attestation is unavailable"
        DeviceEnrollmentFailure.ATTESTATION_KEYS_UNAVAILABLE ->
            "hardware attestation signing keys are unavailable"
        DeviceEnrollmentFailure.STRONGBOX_UNAVAILABLE -> "StrongBox is unavailable"
        DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE ->
            "hardware-backed Android Key Attestation is unavailable"
    }

    // Maps KeyStoreException numeric error codes to enrollment failures.
    internal fun failureForKeyStoreErrorCode(errorCode: Int?): DeviceEnrollmentFailure = when (errorCode) {
        // A null or any unlisted code falls through to HARDWARE_ATTESTATION_UNAVAILABLE.
        8 ->
            DeviceEnrollmentFailure.DEVICE_ID_ATTESTATION_UNAVAILABLE
        16 ->
            DeviceEnrollmentFailure.ATTESTATION_KEYS_UNAVAILABLE
        else -> DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE
    }

    private fun keyStoreErrorCode(error: Throwable): Int? = if (Build.VERSION.SDK_INT >= 33) {
        // Walks the error and its causes in turn and uses the first KeyStoreException's code; if
        // none is found, the result is null.
        generateSequence(error) { it.cause }.filterIsInstance<KeyStoreException>().firstOrNull()?.numericErrorCode
    } else {
        // numericErrorCode exists only from API 33, so older releases always get the fallback
        // category.
        null
    }

    /**
     * An existing DeviceEnrollmentUnsupportedException is returned unchanged.
     * StrongBoxUnavailableException must be tested before its superclass ProviderException, or it
     * would receive a code-based category instead.
     */
    fun unsupported(error: Throwable): DeviceEnrollmentUnsupportedException? = when (error) {
        is DeviceEnrollmentUnsupportedException -> error
        is StrongBoxUnavailableException ->
            DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.STRONGBOX_UNAVAILABLE,
                error,
            )
        is UnsupportedOperationException ->
            DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE,
                error,
            )
        is ProviderException ->
            DeviceEnrollmentUnsupportedException(
                failureForKeyStoreErrorCode(keyStoreErrorCode(error)),
                error,
            )
        is GeneralSecurityException ->
            DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE,
                error,
            )
        else -> null
    }
}
