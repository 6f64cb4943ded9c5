/*
 * Base64url helpers: encoding omits padding, decoding uses the JDK URL decoder, and sha256 returns
 * a digest in that unpadded form.
 */
package com.valtavia.daybook.security

import java.security.MessageDigest
import java.util.Base64

internal object B64Url {
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    fun sha256(bytes: ByteArray): String = encode(MessageDigest.getInstance("SHA-256").digest(bytes))
}
