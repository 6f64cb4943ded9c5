package com.valtavia.daybook.network

/** Page of assistant chat summaries. */
data class AssistantChatList(
    val chats: List<AssistantChatSummary>,
    val nextCursor: String?,
)
