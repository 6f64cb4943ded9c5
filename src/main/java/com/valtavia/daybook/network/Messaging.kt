/*
 * Shared field and identifier checks used by the messaging response parsers.
 */
package com.valtavia.daybook.network

import java.util.UUID

import org.json.JSONObject

/**
 * A missing key, JSON null, or blank text all become Kotlin null.
 */
internal fun nullableString(value: JSONObject, key: String): String? =
    if (value.isNull(key)) null else value.getString(key).takeIf { it.isNotBlank() }

internal fun String.requireCanonicalUuid(message: String) {
    // Passes only if the string parses and formats back to exactly itself, so uppercase forms fail
    // and parse errors become false.
    require(runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)) {
        message
    }
}
