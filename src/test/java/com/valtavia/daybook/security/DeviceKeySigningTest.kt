/*
 * Checks DeviceKeyStore with FakeAndroidKeyStore installed before each test. A generated key signs
 * a JWS that Es256 verifies with its public key, and the leaf of its certificate chain carries
 * that same key. A 16-byte challenge is refused, and deleting the provisioning key makes keyPair
 * throw.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.stubs.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceKeySigningTest {
    private val keyStore = DeviceKeyStore("daybook-test-key")

    @Before
    fun installKeyStore() = FakeAndroidKeyStore.install()

    @Test
    fun deviceKeySignsAJwsThatEs256Verifies() {
        // A 32-byte challenge holding the bytes 0 to 31.
        keyStore.generate(ByteArray(32) { it.toByte() }, softwareTest = false)
        val compact = keyStore.sign("""{"nonce":"n-1","purpose":"SESSION"}""")
        val claims = Es256.verifyCompact(keyStore.keyPair().public, compact)
        assertEquals("SESSION", claims.getString("purpose"))
        // The leaf certificate holds the same key that the JWK names.
        val leaf = keyStore.certificateChain(requireHardwareAttestation = true).first()
        assertEquals(keyStore.publicJwk(), PublicJwk.from(leaf.publicKey))
    }

    @Test
    fun aShortChallengeOrADeletedKeyLeavesNoKey() {
        assertThrows(IllegalArgumentException::class.java) { keyStore.generate(ByteArray(16), softwareTest = false) }
        keyStore.generate(ByteArray(32), softwareTest = false)
        keyStore.deleteProvisioningKey()
        // After deletion, asking for the key pair throws DeviceKeyUnavailableException.
        assertThrows(DeviceKeyUnavailableException::class.java) { keyStore.keyPair() }
    }
}
