/*
 * Carries one chat message's text, its chat and request IDs, and optional pending JSON.
 */
package com.valtavia.daybook.ui.assistant

import org.json.JSONObject

internal data class AppChatToolInput(
    val text: String,
    val chatId: String,
    val requestId: String,
    val pending: JSONObject? = null,
)
