/*
 * Holds one calculation's expression, result and reply text; error is null on success.
 */
package com.valtavia.daybook.ui.assistant

data class ChatCalculationResult(
    val expression: String,
    val result: String,
    val message: String,
    val error: String? = null,
)
