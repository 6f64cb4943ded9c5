package com.valtavia.daybook.data

import java.security.MessageDigest
import java.util.UUID

object LocalAccountScope {
    // Both ids must be canonical UUID strings; the key is the hex SHA-256 of the versioned pair.
    fun key(userId: String, shopId: String): String {
        require(listOf(userId, shopId).all { candidate ->
            runCatching { UUID.fromString(candidate).toString() == candidate }.getOrDefault(false)
        })
        return MessageDigest.getInstance("SHA-256")
            .digest("daybook-local-v1|$userId|$shopId".toByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Each user and shop pair gets its own file, named from a 64-character hex key.
     */
    fun databaseName(userId: String, shopId: String): String =
        "daybook-local-${key(userId, shopId)}.db"
}
