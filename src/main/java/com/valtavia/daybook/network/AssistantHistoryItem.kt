/*
 * Conversation history entry. Construction throws unless role is user or assistant and content is
 * non-blank and at most 4,000 characters.
 */
package com.valtavia.daybook.network

data class AssistantHistoryItem(
    val role: String,
    val content: String,
) {
    init {
        require(role in setOf("user", "assistant"))
        require(content.isNotBlank())
        require(content.length <= 4_000)
    }
}
