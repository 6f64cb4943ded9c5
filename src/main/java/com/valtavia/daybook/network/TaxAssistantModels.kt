/*
 * Parses tax snapshot and assistant chat JSON responses into model objects; the org.json get
 * methods throw when a required field is missing.
 */
package com.valtavia.daybook.network

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

internal fun parseTaxSnapshots(value: JSONObject): List<TaxSnapshotSummary> {
    val snapshots = value.getJSONArray("snapshots")
    // Each array element must be an object, and its result field is kept as a raw JSONObject.
    return (0 until snapshots.length()).map { snapshots.getJSONObject(it).run {
        TaxSnapshotSummary(
            getString("id"),
            getString("calculation_kind"),
            getInt("revision"),
            getString("ruleset"),
            getString("created_at"),
            getJSONObject("result"),
        )
    } }
}

/**
 * Never lowers the version: a null current takes received, and current 5 with received 3 gives 5.
 */
internal fun newestAssistantConfigurationVersion(current: Int?, received: Int): Int =
    maxOf(current ?: received, received)

internal fun parseAssistantChatList(value: JSONObject): AssistantChatList {
    val chats = value.getJSONArray("chats")
    // nextCursor is null when the key is absent, explicitly null or blank.
    return AssistantChatList(
        chats = (0 until chats.length()).map { AssistantChatSummary.parse(chats.getJSONObject(it)) },
        nextCursor = value.optString("next_cursor").takeIf { value.has("next_cursor") && !value.isNull("next_cursor") && it.isNotBlank() },
    )
}

internal fun parseAssistantChatDetail(value: JSONObject, requestedChatId: String): AssistantChatDetail {
    val turns = value.getJSONArray("turns")
    val parsed = AssistantChatDetail(
        chat = AssistantChatSummary.parse(value.getJSONObject("chat")),
        turns = (0 until turns.length()).map { AssistantChatTurn.parse(turns.getJSONObject(it)) },
        nextCursor = value.optString("next_cursor").takeIf { value.has("next_cursor") && !value.isNull("next_cursor") && it.isNotBlank() },
    )
    // Throws IllegalArgumentException when the response describes another chat, or when any turn's
    // reply belongs to another chat.
    require(parsed.chat.id == requestedChatId)
    require(parsed.turns.all { it.reply.chatId == requestedChatId })
    return parsed
}
