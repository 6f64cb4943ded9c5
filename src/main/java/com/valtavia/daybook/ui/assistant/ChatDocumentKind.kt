/*
 * The document kinds classify can return; ASK covers mixed or unmatched wording.
 */
package com.valtavia.daybook.ui.assistant

enum class ChatDocumentKind {
    BUSINESS_REGISTRATION,
    RECEIPT,
    ASK,
}
