/*
 * Represents a P-256 elliptic-curve public key as a JSON Web Key with base64url coordinates. from
 * builds one from a Java ECPublicKey, padding each coordinate to 32 bytes before encoding, and
 * parse rebuilds one from JSON text. json and thumbprint write only the type, curve and
 * coordinates, so kid never changes either output.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.sync.CanonicalJson
import java.math.BigInteger
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import org.json.JSONObject

data class PublicJwk(
    val x: String,
    val y: String,
    val kid: String? = null,
) {
    fun json(): String = CanonicalJson.obj(
        "kty" to "EC",
        "crv" to "P-256",
        "x" to x,
        "y" to y,
    )

    /**
     * Members are listed in alphabetical order, unlike json(), and hashed as UTF-8 bytes, so two
     * keys that differ only in kid share a thumbprint.
     */
    fun thumbprint(): String = B64Url.sha256(
        CanonicalJson.obj(
            "crv" to "P-256",
            "kty" to "EC",
            "x" to x,
            "y" to y,
        ).toByteArray(Charsets.UTF_8),
    )

    companion object {
        fun from(key: PublicKey, kid: String? = null): PublicJwk {
            // Any other key type fails with IllegalStateException; the curve itself is not checked
            // here.
            val ec = key as? ECPublicKey ?: error("P-256 EC public key required")
            return PublicJwk(
                x = B64Url.encode(fixed(ec.w.affineX)),
                y = B64Url.encode(fixed(ec.w.affineY)),
                kid = kid,
            )
        }

        // Normalizes a coordinate to exactly 32 bytes: strips the sign byte or left-pads with zeros.
        private fun fixed(value: BigInteger): ByteArray {
            val bytes = value.toByteArray()
            val fixed = when {
                bytes.size == 32 -> bytes
                // BigInteger.toByteArray adds a zero sign byte when the top bit is set, giving 33
                // bytes that are cut back to 32.
                bytes.size == 33 && bytes[0] == 0.toByte() -> bytes.copyOfRange(1, 33)
                bytes.size < 32 -> ByteArray(32 - bytes.size) + bytes
                else -> error("invalid P-256 coordinate")
            }
            return fixed
        }

        fun parse(json: String): PublicJwk {
            val value = JSONObject(json)
            // A missing field throws JSONException, and a wrong kty or crv throws
            // IllegalArgumentException; an absent or blank kid becomes null.
            require(value.getString("kty") == "EC" && value.getString("crv") == "P-256")
            return PublicJwk(
                x = value.getString("x"),
                y = value.getString("y"),
                kid = value.optString("kid").takeIf { it.isNotBlank() },
            )
        }
    }
}
