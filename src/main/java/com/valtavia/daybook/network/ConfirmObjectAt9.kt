/*
 * Turns a JSONArray into a lookup function from an index to its JSONObject element.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmObjectAt9(
    private val receiver: JSONArray,
) : (Int) -> JSONObject {
    override fun invoke(index: Int): JSONObject = receiver.getJSONObject(index)
}
