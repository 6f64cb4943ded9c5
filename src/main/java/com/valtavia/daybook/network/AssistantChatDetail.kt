package com.valtavia.daybook.network

/** Assistant chat with its turns and the cursor for the next page. */
data class AssistantChatDetail(
    val chat: AssistantChatSummary,
    val turns: List<AssistantChatTurn>,
    val nextCursor: String?,
)
