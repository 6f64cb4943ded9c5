/*
 * Returns the SHA-256 of a byte array as 64 lowercase hex characters, formatted with Locale.ROOT.
 */
package com.valtavia.daybook.security

import java.security.MessageDigest
import java.util.Locale

internal object CanonicalDigest {
    fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
}
