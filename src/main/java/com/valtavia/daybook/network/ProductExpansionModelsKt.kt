/*
 * Helpers for reading JSON fields and amounts; blank or null fields read as absent.
 */
@file:JvmName("ProductExpansionModelsKt")

package com.valtavia.daybook.network

import org.json.JSONObject

internal fun JSONObject.nullableString(name: String): String? =
    if (has(name) && !isNull(name)) getString(name).takeIf(String::isNotBlank) else null

internal fun money(value: String): Long {
    // Up to 12 digits with no leading zero: "0" and "120000" pass, but "007" and "-5" fail.
    require(Regex("0|[1-9][0-9]{0,11}").matches(value))
    return value.toLong()
}
