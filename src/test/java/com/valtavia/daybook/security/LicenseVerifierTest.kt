/*
 * Feeds LicenseVerifier tokens signed with a newly generated P-256 key that is not the pinned
 * licence key, and checks each refusal message. An unknown kid is refused as an untrusted key, and
 * a known kid with the wrong key fails the signature check, even when the claims hold nothing but
 * v.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.sync.CanonicalJson
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// No token here is signed by the pinned licence key: each must be refused.
@RunWith(RobolectricTestRunner::class)
class LicenseVerifierTest {
    private val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair().private
    /**
     * The claims match the arguments refusal verifies against: device, shop, writer epoch 1 and
     * auth epoch. The check time is 100 seconds after nbf and well before exp, which is 86_400
     * seconds after iat, so only the key or the signature can cause a refusal.
     */
    private val claims = CanonicalJson.obj(
        "v" to 1, "iss" to "daybook-server", "aud" to "daybook-android", "jti" to "j-1",
        "device_id" to "d-1", "shop_id" to "s-1", "writer_epoch" to 1L, "auth_epoch" to "a-1",
        "iat" to 1_700_000_000L, "nbf" to 1_700_000_000L, "exp" to 1_700_086_400L,
    )

    /**
     * Returns the message of the IllegalArgumentException that verify throws; assertThrows fails
     * the test if verify returns normally.
     */
    private fun refusal(compact: String): String? = assertThrows(IllegalArgumentException::class.java) {
        LicenseVerifier(DeviceKeyStore()).verify(compact, 1_700_000_100L, "d-1", "s-1", 1L, "a-1")
    }.message

    @Test
    fun tokensNotSignedByThePinnedKeyAreRefused() {
        assertEquals("untrusted license key", refusal(Es256.signCompact(otherKey, claims, kid = "daybook-license-v2")))
        assertEquals("invalid signature", refusal(Es256.signCompact(otherKey, claims, kid = "daybook-license-v1")))
        // Missing cnf and capabilities: still refused at the signature, before any claim is read.
        assertEquals("invalid signature", refusal(Es256.signCompact(otherKey, "{\"v\":1}", kid = "daybook-license-v1")))
    }
}
