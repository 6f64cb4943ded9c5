/*
 * Wraps another comparator and breaks only its ties by comparing template_id strings, so it can
 * follow a date ordering.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

private class TemplateIdTieBreakComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else
            compareValues(a.getString("template_id"), b.getString("template_id"))
    }
}
