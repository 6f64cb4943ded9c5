/*
 * The kinds a receipt draft is posted as: save() calls postExpense or postSale.
 */
package com.valtavia.daybook.ui.assistant

enum class ReceiptChatTarget {
    EXPENSE,
    SALE,
}
