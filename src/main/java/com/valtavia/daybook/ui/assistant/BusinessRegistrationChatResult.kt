/*
 * Carries a registration draft with its outcome kind, assistant reply text and a save flag that
 * defaults to false.
 */
package com.valtavia.daybook.ui.assistant

data class BusinessRegistrationChatResult(
    val draft: BusinessRegistrationChatDraft,
    val kind: BusinessRegistrationChatResultKind,
    val assistantMessage: String,
    val saveRequested: Boolean = false
)
