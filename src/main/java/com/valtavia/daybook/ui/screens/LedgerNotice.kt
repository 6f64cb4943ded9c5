/*
 * A ledger notice with an id, category, title and message.
 */
package com.valtavia.daybook.ui.screens

data class LedgerNotice(
    val id: String,
    val category: LedgerNoticeCategory,
    val title: String,
    val message: String,
)
