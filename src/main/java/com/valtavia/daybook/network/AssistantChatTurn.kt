/*
 * Parses one stored assistant exchange from JSON, passing the reply object to AssistantReply.parse
 * and throwing IllegalArgumentException when the request id or question fails validation.
 */
package com.valtavia.daybook.network

import java.util.UUID

import org.json.JSONObject

data class AssistantChatTurn(
    val requestId: String,
    val question: String,
    val reply: AssistantReply,
    val createdAt: String,
) {
    companion object {
        fun parse(value: JSONObject): AssistantChatTurn {
            return AssistantChatTurn(
                requestId = value.getString("request_id"),
                question = value.getString("question"),
                reply = AssistantReply.parse(value.getJSONObject("reply")),
                createdAt = value.getString("created_at"),
            ).also {
                // The round trip requires canonical lowercase UUID text, so an uppercase id parses
                // but fails this check.
                require(UUID.fromString(it.requestId).toString() == it.requestId)
                require(it.question.isNotBlank())
            }
        }
    }
}
