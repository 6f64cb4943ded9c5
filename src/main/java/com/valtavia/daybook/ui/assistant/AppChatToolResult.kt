/*
 * Holds one assistant tool reply: answer text with optional pending JSON, options, fact and card
 * arrays, a screen hint and a UI request.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONArray
import org.json.JSONObject

data class AppChatToolResult(
    val answer: String,
    val pending: JSONObject? = null,
    val options: List<String> = emptyList(),
    val facts: JSONArray = JSONArray(),
    val cards: JSONArray = JSONArray(),
    val suggestedScreen: String = "NONE",
    val uiRequest: JSONObject? = null,
)
