/*
 * Orders JSON objects by their occurrence_date strings, compared as text rather than as parsed
 * dates.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

private class OccurrenceDateComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.getString("occurrence_date"), b.getString("occurrence_date"))
}
