/*
 * Two ledger destinations for a receipt, each carrying a display label.
 */
package com.valtavia.daybook.ui.screens

enum class ReceiptLedgerTarget(val label: String) {
    EXPENSE("지출"),
    SALE("판매"),
}
