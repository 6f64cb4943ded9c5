/*
 * Exposes a JSONArray as an index-to-JSONObject function built on getJSONObject.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

private class OccurrenceObjectAt(
    private val receiver: JSONArray,
) : (Int) -> JSONObject {
    override fun invoke(index: Int): JSONObject = receiver.getJSONObject(index)
}
