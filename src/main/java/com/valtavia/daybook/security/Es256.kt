/*
 * Turns a JSON payload into a three-part compact JWS signed with SHA256withECDSA, and checks such
 * a token and returns its payload. The signing input is the base64url header and payload joined by
 * a dot. JCA produces and expects DER-encoded signatures, so derToJose and joseToDer convert
 * between that form and the fixed 64-byte r‖s form carried in the token.
 */
package com.valtavia.daybook.security

import com.valtavia.daybook.sync.CanonicalJson
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import org.json.JSONObject

/**
 * ES256 compact JWS helpers with no Android framework dependency. Signatures on the wire use IEEE P1363
 * raw R/S encoding; the JCA DER form is converted on signing and verifying.
 */
object Es256 {
    fun signCompact(
        privateKey: PrivateKey,
        payloadJson: String,
        kid: String? = null,
    ): String {
        // The header always has alg ES256 and typ JWT, and adds kid only when one is given.
        val header = if (kid == null) {
            CanonicalJson.obj("alg" to "ES256", "typ" to "JWT")
        } else {
            CanonicalJson.obj("alg" to "ES256", "kid" to kid, "typ" to "JWT")
        }
        val signingInput = B64Url.encode(header.toByteArray(Charsets.UTF_8)) + "." +
            B64Url.encode(payloadJson.toByteArray(Charsets.UTF_8))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            // The signature covers the ASCII bytes of the encoded segments, so verification must
            // reuse the received segment text and not re-encode the decoded JSON.
            update(signingInput.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return "$signingInput.${B64Url.encode(derToJose(signature))}"
    }

    fun verifyCompact(
        publicKey: PublicKey,
        compact: String,
    ): JSONObject {
        val parts = compact.split('.')
        require(parts.size == 3) { "invalid compact JWS" }
        val header = JSONObject(String(B64Url.decode(parts[0]), Charsets.UTF_8))
        // A header naming any other algorithm is rejected before the key is used.
        require(header.optString("alg") == "ES256") { "algorithm is not ES256" }
        val valid = Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            // joseToDer throws unless the decoded signature is exactly 64 bytes, so a wrong length
            // fails here rather than in verify.
            verify(joseToDer(B64Url.decode(parts[2])))
        }
        require(valid) { "invalid signature" }
        // The payload is parsed only after the signature has been accepted.
        return JSONObject(String(B64Url.decode(parts[1]), Charsets.UTF_8))
    }

    fun derToJose(der: ByteArray): ByteArray {
        var index = 0
        fun next(): Int {
            require(index < der.size)
            return der[index++].toInt() and 0xff
        }
        fun readLength(): Int {
            val first = next()
            // Short form is a single byte below 0x80. In long form the low bits count the length
            // bytes (1 or 2 here), so 0x81 0x46 gives 70.
            if (first < 0x80) return first
            val bytes = first and 0x7f
            require(bytes in 1..2)
            return (0 until bytes).fold(0) { acc, _ -> (acc shl 8) or next() }
        }
        require(next() == 0x30)
        val seqLen = readLength()
        // The sequence must end exactly at the end of the input, so trailing bytes are rejected.
        require(index + seqLen == der.size)
        require(next() == 0x02)
        val rLen = readLength()
        val rValue = der.copyOfRange(index, index + rLen)
        index += rLen
        require(next() == 0x02)
        val sLen = readLength()
        val sValue = der.copyOfRange(index, index + sLen)
        index += sLen
        return unsigned32(rValue) + unsigned32(sValue)
    }

    fun joseToDer(jose: ByteArray): ByteArray {
        require(jose.size == 64)
        fun integer(value: ByteArray): ByteArray {
            var offset = 0
            while (offset < value.size - 1 && value[offset] == 0.toByte()) offset++
            val trimmed = value.copyOfRange(offset, value.size)
            // Leading zeros are stripped, and a 0x00 is prefixed when the high bit is set so the
            // INTEGER stays positive. An r starting 0x80 becomes 33 bytes.
            return if ((trimmed[0].toInt() and 0x80) != 0) byteArrayOf(0) + trimmed else trimmed
        }
        fun encodeLength(length: Int): ByteArray = when {
            length < 0x80 -> byteArrayOf(length.toByte())
            else -> byteArrayOf((0x81).toByte(), length.toByte())
        }
        val r = integer(jose.copyOfRange(0, 32))
        val s = integer(jose.copyOfRange(32, 64))
        // Two 33-byte integers give a body of 2+33+2+33 = 70 bytes.
        val body = byteArrayOf(0x02) + encodeLength(r.size) + r + byteArrayOf(0x02) + encodeLength(s.size) + s
        return byteArrayOf(0x30) + encodeLength(body.size) + body
    }

    private fun unsigned32(raw: ByteArray): ByteArray {
        var offset = 0
        while (offset < raw.size - 1 && raw[offset] == 0.toByte()) offset++
        val trimmed = raw.copyOfRange(offset, raw.size)
        // A DER integer such as 0x00 followed by 32 bytes trims to 32 and is left-padded with
        // zeros up to 32 when shorter. Anything longer is rejected.
        require(trimmed.size <= 32)
        return ByteArray(32 - trimmed.size) + trimmed
    }
}
