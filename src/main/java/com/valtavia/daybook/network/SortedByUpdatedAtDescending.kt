/*
 * Orders JSON objects by their updated_at strings in descending string order; a missing key makes
 * getString throw JSONException.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

private class SortedByUpdatedAtDescending<T> : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(right.getString("updated_at"), left.getString("updated_at"))
}
