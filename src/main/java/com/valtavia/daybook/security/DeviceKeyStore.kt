/*
 * Keeps one EC key pair in Android Keystore under a fixed alias. generate creates it with an
 * attestation challenge, and certificateChain then returns its attestation chain after checking
 * it. sign, publicJwk and keyPair read the stored entry. Failed generation or a rejected chain
 * deletes the key. Each call reloads the keystore, so the alias is the object's only state.
 */
package com.valtavia.daybook.security

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import com.valtavia.daybook.sync.CanonicalJson
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate

class DeviceKeyStore(private val alias: String = "daybook-device-v1") {
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Throws DeviceKeyUnavailableException when the alias is absent or holds no private key entry.
     */
    fun keyPair(): KeyPair {
        val entry = store().getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: throw DeviceKeyUnavailableException()
        return KeyPair(entry.certificate.publicKey, entry.privateKey)
    }

    fun generate(attestationChallenge: ByteArray, softwareTest: Boolean): KeyPair = try {
        // Clears any earlier entry first, so generation never returns a leftover key.
        deleteProvisioningKey()
        generateKeyPair(attestationChallenge, softwareTest, includeDeviceProperties = false)
    } catch (error: Throwable) {
        // If cleanup also fails, it is attached as suppressed and the error becomes
        // HARDWARE_ATTESTATION_UNAVAILABLE.
        val cleanup = runCatching { deleteProvisioningKey() }.exceptionOrNull()
        if (cleanup != null) {
            error.addSuppressed(cleanup)
            throw DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE,
                error
            )
        }
        // The policy may map the error to an unsupported exception; if it gives null, the original
        // is rethrown.
        throw DeviceAttestationFailurePolicy.unsupported(error) ?: error
    }

    private fun generateKeyPair(
        attestationChallenge: ByteArray,
        softwareTest: Boolean,
        includeDeviceProperties: Boolean
    ): KeyPair {
        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore"
        )
        generator.initialize(
            AttestationKeySpecFactory.create(
                alias = alias,
                challenge = attestationChallenge,
                softwareTest = softwareTest,
                includeDeviceProperties = includeDeviceProperties
            )
        )
        return generator.generateKeyPair().also {
            // Skipped in software test mode. Because the key already exists here, a rejection
            // passes through generate's catch and the key is deleted.
            if (!softwareTest) it.private.requireHardwareBacked()
        }
    }

    private fun PrivateKey.requireHardwareBacked() {
        val level = KeyFactory.getInstance(algorithm, "AndroidKeyStore")
            .getKeySpec(this, KeyInfo::class.java).securityLevel
        // Only TEE or StrongBox levels pass; any other level is rejected.
        if (level != KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT &&
            level != KeyProperties.SECURITY_LEVEL_STRONGBOX
        ) {
            throw DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE
            )
        }
    }

    fun publicJwk(): PublicJwk = PublicJwk.from(keyPair().public)

    fun certificateChain(requireHardwareAttestation: Boolean): List<Certificate> {
        // A null chain becomes an empty list.
        val chain = store().getCertificateChain(alias)?.toList().orEmpty()
        // An empty chain is accepted only when hardware attestation is not required.
        if (requireHardwareAttestation && chain.isEmpty()) {
            deleteProvisioningKey()
            throw DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE
            )
        }
        // The leaf certificate must hold the stored public key, compared by encoded bytes.
        if (
            chain.isNotEmpty() &&
            !chain.first().publicKey.encoded.contentEquals(keyPair().public.encoded)
        ) {
            deleteProvisioningKey()
            throw DeviceEnrollmentUnsupportedException(
                DeviceEnrollmentFailure.HARDWARE_ATTESTATION_UNAVAILABLE
            )
        }
        return chain
    }

    /**
     * Does nothing when the alias is absent; check throws IllegalStateException if the entry
     * survives deletion.
     */
    fun deleteProvisioningKey() {
        store().apply {
            if (containsAlias(alias)) deleteEntry(alias)
            check(!containsAlias(alias)) { "challenged key could not be discarded" }
        }
    }

    /**
     * Throws DeviceKeyUnavailableException when no key is stored.
     */
    fun sign(payloadJson: String): String = Es256.signCompact(keyPair().private, payloadJson)

    /**
     * Gives false on any failure, including a missing key, instead of throwing. The nonce is
     * always bytes 0 to 31, so this tests only that signing works.
     */
    fun provesPrivateKey(): Boolean = runCatching {
        val nonce = B64Url.encode(ByteArray(32) { it.toByte() })
        sign(CanonicalJson.obj("nonce" to nonce))
    }.isSuccess
}
