/*
 * Clarifications merge only into the same non-null active chat; new requests wait until none is in
 * flight.
 */
package com.valtavia.daybook.ui.assistant

internal object AssistantModeSessionPolicy {
  fun mayMergeClarification(
    activeChatId: String?,
    clarificationChatId: String?,
  ): Boolean = activeChatId != null && activeChatId == clarificationChatId

  fun canStartRequest(requestInFlight: Boolean): Boolean = !requestInFlight
}
