/*
 * Sorts JSON objects newest first by comparing their created_at strings with the arguments
 * swapped.
 */
package com.valtavia.daybook.network

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class CreatedAtDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optString("created_at"), a.optString("created_at"))
}
