/*
 * Returns the trimmed clarification prompt only when it differs from the answer after whitespace
 * and trailing sentence punctuation are ignored; a null or blank prompt gives null.
 */
package com.valtavia.daybook.ui.assistant

import kotlin.text.Regex

fun distinctAssistantClarification(answer: String, prompt: String?): String? {
    return prompt
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeIf { clarificationText -> answer.assistantComparableText() != clarificationText.assistantComparableText() }
}

/**
 * Example: " Hello  world! " becomes "Hello world".
 */
private fun String.assistantComparableText(): String =
    trim()
        .replace(Regex("\\s+"), " ")
        .trimEnd('.', '!', '?', '。', '！', '？')
