/*
 * Holds per-kind Markdown block counts and a list of link strings, each defaulting to zero or
 * empty.
 */
package com.valtavia.daybook.ui.components

internal data class AssistantMarkdownStats(
    val headings: Int = 0,
    val bulletLists: Int = 0,
    val orderedLists: Int = 0,
    val blockQuotes: Int = 0,
    val codeBlocks: Int = 0,
    val tables: Int = 0,
    val safeLinks: List<String> = emptyList(),
)
