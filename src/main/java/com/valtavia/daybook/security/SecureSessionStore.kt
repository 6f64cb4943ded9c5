package com.valtavia.daybook.security

import java.util.UUID

/**
 * The round-trip rejects strings that parse but print differently, such as uppercase hex. A parse
 * failure gives false.
 */
private fun isCanonicalUuid(value: String): Boolean = runCatching {
    UUID.fromString(value).toString() == value
}.getOrDefault(false)
