/*
 * Builds an immutable assistant reply from a decoded JSON object and rejects any reply whose
 * values fall outside fixed sets or limits. The companion parse reads required keys with throwing
 * getters and optional keys behind null checks. It hands nested objects to the parse functions of
 * the card, action, clarification and source types, then validates the assembled reply before
 * returning it.
 */
package com.valtavia.daybook.network

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AssistantReply(
    val answer: String,
    val intent: String,
    val facts: List<AssistantFact>,
    val periodStart: String?,
    val periodEnd: String?,
    val dataAsOf: String,
    val syncCursor: String?,
    val limitations: List<String>,
    val sources: List<AssistantSource>,
    val sourceLinks: List<String>,
    val suggestedScreen: String,
    val provider: String,
    val requestId: String?,
    val configurationVersion: Int?,
    val serviceMode: String,
    val chatId: String? = null,
    val responseVersion: Int = 1,
    val cards: List<AssistantCard> = emptyList(),
    val clarification: AssistantClarification? = null,
    val proposedActions: List<AssistantProposedAction> = emptyList()
) {
    companion object {
        /**
         * Fails instead of returning a partial reply: org.json getters throw on a missing or
         * mistyped required key, and the require checks throw IllegalArgumentException after
         * construction.
         */
        fun parse(value: JSONObject): AssistantReply {
            val facts = value.getJSONArray("facts")
            // The period object is optional, so its start and end both become null when it is
            // absent.
            val period = value.optJSONObject("period")
            // A missing sources array is treated as empty; cards and actions reach the same result
            // through orEmpty below.
            val sources = value.optJSONArray("sources") ?: JSONArray()
            val cards = value.optJSONArray("cards")?.let { array ->
                List(array.length()) { AssistantCard.parse(array.getJSONObject(it)) }
            }.orEmpty()
            val actions = value.optJSONArray("proposed_actions")?.let { array ->
                List(array.length()) { AssistantProposedAction.parse(array.getJSONObject(it)) }
            }.orEmpty()
            val clarification = value.optJSONObject("clarification")?.let(AssistantClarification::parse)
            val reply = AssistantReply(
                answer = value.getString("answer"),
                intent = value.getString("intent"),
                facts = List(facts.length()) { index ->
                    facts.getJSONObject(index).let {
                        AssistantFact(
                            id = it.getString("id"),
                            label = it.getString("label"),
                            value = it.getString("value"),
                            unit = it.getString("unit")
                        )
                    }
                },
                periodStart = period?.takeUnless { it.isNull("start") }?.optString("start")?.takeIf { it.isNotBlank() },
                periodEnd = period?.takeUnless { it.isNull("end") }?.optString("end")?.takeIf { it.isNotBlank() },
                dataAsOf = value.getString("data_as_of"),
                syncCursor = if (value.has("sync_cursor") && !value.isNull("sync_cursor")) {
                    value.optString("sync_cursor").takeIf { it.isNotBlank() }
                } else {
                    null
                },
                limitations = value.getJSONArray("limitations").strings(),
                sources = List(sources.length()) { AssistantSource.parse(sources.getJSONObject(it)) },
                sourceLinks = value.getJSONArray("source_links").strings(),
                suggestedScreen = value.getString("suggested_screen"),
                provider = value.getString("provider"),
                requestId = if (value.has("request_id") && !value.isNull("request_id")) {
                    value.optString("request_id").takeIf { it.isNotBlank() }
                } else {
                    null
                },
                configurationVersion = if (value.has("configuration_version") && !value.isNull("configuration_version")) {
                    // optInt falls back to 0 when the value is present but not numeric, so such
                    // input passes the non-negative check below.
                    value.optInt("configuration_version")
                } else {
                    null
                },
                serviceMode = value.getString("service_mode"),
                chatId = if (value.has("chat_id") && !value.isNull("chat_id")) {
                    value.optString("chat_id").takeIf { it.isNotBlank() }
                } else {
                    null
                },
                responseVersion = value.optInt("response_version", 1),
                cards = cards,
                clarification = clarification,
                proposedActions = actions
            )
            require(reply.provider in setOf("DETERMINISTIC", "TALKDOCU"))
            require(reply.serviceMode in setOf("FREE_BETA", "ONEL_CREDITS"))
            require(reply.configurationVersion == null || reply.configurationVersion >= 0)
            // The round trip accepts only the canonical lowercase form: an uppercase UUID differs
            // from its toString output, and malformed text makes fromString throw.
            require(reply.chatId == null || UUID.fromString(reply.chatId).toString() == reply.chatId)
            require(reply.responseVersion in 1..2)
            // A reply may carry at most 20 cards and at most one proposed action.
            require(reply.cards.size <= 20 && reply.proposedActions.size <= 1)
            return reply
        }
    }
}
