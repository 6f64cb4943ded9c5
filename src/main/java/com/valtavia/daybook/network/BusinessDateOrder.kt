/*
 * Orders string keys by the business_date each key maps to in the metadata map; a key absent from
 * the map yields null, which sorts before any date.
 */
package com.valtavia.daybook.network

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class BusinessDateOrder(
    private val rootMetadata: Map<String, JSONObject>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(rootMetadata[a]?.optString("business_date"), rootMetadata[b]?.optString("business_date"))
}
