/*
 * Wraps another comparator and breaks only its ties by the integer version field, so 10 sorts
 * after 9.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

private class VersionTieBreakComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.getInt("version"), b.getInt("version"))
    }
}
