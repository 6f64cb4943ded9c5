/*
 * Holds one finished exchange: question, answer text and provider name.
 */
package com.valtavia.daybook.network

data class AssistantCompletedTurn(
    val question: String,
    val answer: String,
    val provider: String,
)
