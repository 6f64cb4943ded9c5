/*
 * Adapts a JSONArray into an index-to-JSONObject function by delegating to getJSONObject.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

private class JsonArrayObjectReference(array: JSONArray) : (Int) -> JSONObject by array::getJSONObject
