package com.valtavia.daybook.data

import java.security.MessageDigest

/**
 * Hashes the UTF-8 bytes with SHA-256 into 64 lowercase hex characters.
 */
private fun privateStateHash(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
