/*
 * Bundles a draft, the reply text, its outcome kind and a save flag.
 */
package com.valtavia.daybook.ui.assistant

data class ReceiptChatResult(
	val draft: ReceiptChatDraft,
	val assistantMessage: String,
	val kind: ReceiptChatResultKind,
	val saveRequested: Boolean = false,
)
