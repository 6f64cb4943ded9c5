/*
 * Builds assistant chat history from completed turns, keeping only TALKDOCU turns with a non-blank
 * answer, choosing newest first and returning oldest first.
 */
package com.valtavia.daybook.network

object AssistantHistoryPolicy {
    fun talkdocuOnly(turns: List<AssistantCompletedTurn>): List<AssistantHistoryItem> {
        val selected = ArrayList<List<AssistantHistoryItem>>()
        var totalCharacters = 0
        turns.asReversed().forEach { turn ->
            if (turn.provider != "TALKDOCU" || turn.answer.isBlank()) return@forEach
            val items = listOf(
                AssistantHistoryItem("user", turn.question.trim().take(2_000)),
                AssistantHistoryItem("assistant", turn.answer.take(4_000))
            )
            val itemCharacters = items.sumOf { it.content.length }
            // Size counts question-answer pairs, so at most six fit. A pair that doesn't fit is
            // skipped, but older, smaller pairs may still be added.
            if (selected.size < 6 && totalCharacters + itemCharacters <= 16_000) {
                selected += items
                totalCharacters += itemCharacters
            }
        }
        return selected.asReversed().flatten()
    }
}
