/*
 * Wraps a JSONArray as a function that returns the JSONObject at an index.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmObjectAt3(
    private val receiver: JSONArray,
) : (Int) -> JSONObject {
    override fun invoke(index: Int): JSONObject = receiver.getJSONObject(index)
}
