/*
 * Exposes a JSON array as an index-to-object function; getJSONObject throws JSONException for a
 * non-object element.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

internal class ExistingSnapshotGetter(
    private val array: JSONArray,
) : (Int) -> JSONObject {
    override fun invoke(index: Int): JSONObject = array.getJSONObject(index)
}
