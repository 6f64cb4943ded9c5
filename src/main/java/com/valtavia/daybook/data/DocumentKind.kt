/*
 * Enumerates the kinds of document a DocumentEntity records, including reversals.
 */
package com.valtavia.daybook.data

enum class DocumentKind {
    SALE,
    EXPENSE,
    OPENING_RECEIVABLE,
    SALE_REVERSAL,
    EXPENSE_REVERSAL,
    OPENING_REVERSAL
}
