/*
 * Holds one labelled value with its unit, identified by id.
 */
package com.valtavia.daybook.network

data class AssistantFact(
    val id: String,
    val label: String,
    val value: String,
    val unit: String,
)
