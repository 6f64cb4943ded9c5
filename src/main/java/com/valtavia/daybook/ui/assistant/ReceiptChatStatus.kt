/*
 * Session states of a receipt chat record, saved to JSON by constant name.
 */
package com.valtavia.daybook.ui.assistant

enum class ReceiptChatStatus {
	PROCESSING,
	REVIEW,
	SAVED,
	CANCELLED,
	FAILED,
	UNCERTAIN,
}
