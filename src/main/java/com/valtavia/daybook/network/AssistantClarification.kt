/*
 * Parses a clarification request from JSON: the field to ask about, its prompt and up to six
 * choices. It throws IllegalArgumentException when a check fails.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class AssistantClarification(
    val field: String,
    val prompt: String,
    val options: List<String>,
) {
    companion object {
        fun parse(value: JSONObject): AssistantClarification {
            // Reads "choices" in preference to "options". When both are absent, the list is empty.
            val options = (value.optJSONArray("choices") ?: value.optJSONArray("options"))
                ?.let { array -> (0 until array.length()).map(array::getString) }
                ?: emptyList()
            // The prompt comes from "question", else from "prompt". With neither key it is empty,
            // and the blank check below rejects it.
            return AssistantClarification(
                field = value.getString("field"),
                prompt = value.optString("question", value.optString("prompt")),
                options = options,
            ).also {
                require(it.field in setOf(
                    "action_type",
                    "gross_amount",
                    "business_date",
                    "payment_method",
                    "expense_bucket",
                    "sale_receipt",
                    "manual_adjustment",
                    "record_details",
                    "app_tool",
                ))
                require(it.prompt.isNotBlank())
                require(it.options.size <= 6)
            }
        }
    }
}
