/*
 * Adapts a JSONArray into an index-to-JSONObject function through getJSONObject.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

internal class ConfirmObjectAt12(
    private val receiver: JSONArray,
) : (Int) -> JSONObject {
    override fun invoke(index: Int): JSONObject = receiver.getJSONObject(index)
}
