/*
 * Holds shared limits for payment request recovery plus scope key and UUID validation helpers.
 */
package com.valtavia.daybook.ui.screens

import java.util.UUID

const val PAYMENT_REQUEST_MESSAGE_MAX_LENGTH = 2000

private const val PAYMENT_REQUEST_RECOVERY_MAX_RECORDS = 20

const val PAYMENT_REQUEST_RECOVERY_TTL_MILLIS = 24 * 60 * 60_000L

internal fun validateScope(scopeKey: String) {
    // A scope key is three canonical UUIDs joined by '|'.
    val parts = scopeKey.split('|')
    require(parts.size == 3 && parts.all { isCanonicalUuid(it) }) {
        "문자 요청 복구 범위가 올바르지 않습니다."
    }
}

/**
 * The parsed UUID must print back identically, so "1-1-1-1-1" parses but fails, and so does
 * uppercase.
 */
internal fun isCanonicalUuid(value: String): Boolean = runCatching {
    UUID.fromString(value).toString() == value
}.getOrDefault(false)
