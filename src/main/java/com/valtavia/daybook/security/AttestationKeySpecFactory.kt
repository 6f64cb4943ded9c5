/*
 * Builds Android Keystore parameters for a P-256 EC signing key using SHA-256 digests. The key's
 * certificate carries the caller's attestation challenge and optionally device property
 * attestation, and the key never requires user authentication.
 */
package com.valtavia.daybook.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.spec.ECGenParameterSpec

internal object AttestationKeySpecFactory {
    fun create(alias: String, challenge: ByteArray, softwareTest: Boolean, includeDeviceProperties: Boolean): KeyGenParameterSpec {
        require(challenge.size == 32) { "attestation challenge must be 32 bytes" }
        // Only the combination of a software test key with device properties is rejected; every
        // other flag pair passes.
        require(!softwareTest || !includeDeviceProperties) { "software test keys cannot request device properties" }
        return KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge.copyOf())
            .apply { if (includeDeviceProperties) setDevicePropertiesAttestationIncluded(true) }
            .setUserAuthenticationRequired(false)
            .build()
    }
}
