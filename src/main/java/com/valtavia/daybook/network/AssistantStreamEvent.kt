/*
 * Events the decoder hands to callers: a phase change, the source list, or answer text.
 */
package com.valtavia.daybook.network

sealed interface AssistantStreamEvent {
    data class Status(val phase: String) : AssistantStreamEvent
    data class Sources(val sources: List<AssistantSource>) : AssistantStreamEvent
    data class Delta(val text: String) : AssistantStreamEvent
}
