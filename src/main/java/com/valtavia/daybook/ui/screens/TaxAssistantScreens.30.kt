package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.ui.Page

// Maps a page hint from the assistant to a navigation page, or null when unknown.
private fun suggestedPage(value: String): Page? = when(value) {
    "VAT_PREVIEW" -> Page.VAT
    "RECEIVABLES" -> Page.CREDIT
    "RECENT_TRANSACTIONS" -> Page.HOME
    "TAX_SNAPSHOTS", "FORM" -> Page.FORM
    "SALES" -> Page.SALES
    "EXPENSES" -> Page.EXPENSES
    "INCOME" -> Page.INCOME
    "VAT" -> Page.VAT
    "HOME" -> Page.HOME
    "TOOLS" -> Page.TOOLS
    "CREDIT" -> Page.CREDIT
    "SETTINGS" -> Page.SETTINGS
    else -> null
}
