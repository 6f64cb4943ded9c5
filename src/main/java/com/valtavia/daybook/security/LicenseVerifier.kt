/*
 * Validates a compact ES256 license token and turns it into a LeaseSnapshot. verify checks the
 * header against a pinned JWK, gets the claims from Es256.verifyCompact, and then requires each
 * claim to match the caller's device, shop, epochs and bound device key. LicenseTimePolicy then
 * judges the timestamps. Every failed check throws, so a snapshot comes back only when all pass,
 * and it records the current elapsed realtime and boot count.
 */
package com.valtavia.daybook.security

import android.os.SystemClock
import android.provider.Settings
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

class LicenseVerifier(
    private val deviceKeyStore: DeviceKeyStore,
    private val expectedIssuer: String = "daybook-server",
) {
    fun verify(
        compact: String,
        serverEpoch: Long,
        expectedDeviceId: String,
        expectedShopId: String,
        expectedWriterEpoch: Long,
        expectedAuthEpoch: String,
        debugResponseJwk: String? = null,
    ): LeaseSnapshot {
        val trustedJwk = "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"kRokmbbHFzRZuY7zrkBAhjsSKxxBWvrgICJYMI0YwjM\",\"y\":\"AY91zulGI4ydBwPD0d038JZSZavvG3xAT74qY2nLz6E\",\"kid\":\"daybook-license-v1\"}"
        check(trustedJwk.isNotBlank()) { "license verification key is not configured" }
        val pinned = PublicJwk.parse(trustedJwk)
        // A compact token must have exactly three dot-separated segments, so "a.b" or "a.b.c.d"
        // fails here.
        val parts = compact.split('.')
        require(parts.size == 3)
        val header = JSONObject(String(B64Url.decode(parts[0]), Charsets.UTF_8))
        // Only ES256 with the pinned key id passes, and any other header throws before the
        // signature is checked.
        require(header.getString("alg") == "ES256" && header.getString("kid") == pinned.kid) {
            "untrusted license key"
        }
        val claims = Es256.verifyCompact(publicKey(pinned), compact)
        // Presence is checked first so that a missing claim is reported by name rather than thrown
        // as a JSONException by the typed reads below.
        listOf(
            "v", "iss", "aud", "jti", "device_id", "shop_id", "cnf", "writer_epoch",
            "auth_epoch", "iat", "nbf", "exp", "capabilities",
        ).forEach { require(claims.has(it)) { "missing license claim $it" } }
        require(claims.getInt("v") == 1 && claims.getString("iss") == expectedIssuer && claims.getString("aud") == "daybook-android")
        require(claims.getString("device_id") == expectedDeviceId && claims.getString("shop_id") == expectedShopId)
        require(claims.getLong("writer_epoch") == expectedWriterEpoch && claims.getString("auth_epoch") == expectedAuthEpoch)
        val thumb = deviceKeyStore.publicJwk().thumbprint()
        // The license is bound to this device key: cnf.jkt must equal the store's key thumbprint,
        // and the store must also prove that it holds the matching private key.
        require(claims.getJSONObject("cnf").getString("jkt") == thumb && deviceKeyStore.provesPrivateKey())
        val issuedAt = claims.getLong("iat")
        val notBefore = claims.getLong("nbf")
        val expiresAt = claims.getLong("exp")
        // The value that LicenseTimePolicy returns becomes both trustedServerEpoch and
        // maxObservedUtc.
        val observedEpoch = LicenseTimePolicy.validate(issuedAt, notBefore, expiresAt, serverEpoch)
        val capabilities = strings(claims.getJSONArray("capabilities")).toSet()
        val required = setOf("draft:write", "ledger:post", "ledger:reverse", "sync:push")
        // Extra capabilities are allowed, and only a missing one of these four fails.
        require(required.all { it in capabilities })
        // Falls back to -1 when the setting is absent; elapsedRealtime counts from boot, so it is
        // stored together with this count.
        val bootCount = Settings.Global.getInt(AppContext.resolver, Settings.Global.BOOT_COUNT, -1)
        return LeaseSnapshot(
            compact = compact,
            expiresAtEpoch = expiresAt,
            issuedAtEpoch = issuedAt,
            deviceId = expectedDeviceId,
            shopId = expectedShopId,
            writerEpoch = expectedWriterEpoch,
            authEpoch = expectedAuthEpoch,
            keyThumbprint = thumb,
            trustedServerEpoch = observedEpoch,
            maxObservedUtc = observedEpoch,
            elapsedRealtimeAtTrust = SystemClock.elapsedRealtime(),
            bootCount = bootCount,
        )
    }

    private fun strings(array: JSONArray): List<String> = buildList {
        for (index in 0 until array.length()) add(array.getString(index))
    }

    private fun publicKey(jwk: PublicJwk): PublicKey {
        val params = AlgorithmParameters.getInstance("EC").apply {
            init(ECGenParameterSpec("secp256r1"))
        }.getParameterSpec(ECParameterSpec::class.java)
        return KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(
                ECPoint(BigInteger(1, B64Url.decode(jwk.x)), BigInteger(1, B64Url.decode(jwk.y))),
                params,
            ),
        )
    }
}
