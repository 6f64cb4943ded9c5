/*
 * Holds supply, VAT and exempt amounts, each optional, plus a rule version string.
 */
package com.valtavia.daybook.ui.screens

internal data class LedgerTaxBreakdown(
    val supplyAmount: Long?,
    val vatAmount: Long?,
    val exemptAmount: Long?,
    val ruleVersion: String?,
)
