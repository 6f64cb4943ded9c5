/*
 * Outcome categories that a ReceiptChatResult reports through its kind field.
 */
package com.valtavia.daybook.ui.assistant

enum class ReceiptChatResultKind {
	UPDATED,
	CONFIRM_REQUEST,
	CANCEL,
	UNRELATED,
	REJECTED,
}
