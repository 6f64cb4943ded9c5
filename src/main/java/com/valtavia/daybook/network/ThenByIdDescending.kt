/*
 * Applies the wrapped comparator first, then breaks ties by id string in descending order.
 */
package com.valtavia.daybook.network

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class ThenByIdDescending(
    private val thenByDescending: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    /**
     * For example, if the wrapped comparator returns 0 for ids "b" and "a", then "b" sorts first.
     */
    override fun compare(a: JSONObject, b: JSONObject): Int = thenByDescending.compare(a, b).takeIf { it != 0 }
        ?: compareValues(b.optString("id"), a.optString("id"))
}
