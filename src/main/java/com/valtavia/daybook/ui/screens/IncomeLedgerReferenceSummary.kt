/*
 * Plain data holder that pairs ledger amounts with tax figures and the ruleset names behind them;
 * being a data class, it gets value equality and copy().
 */
package com.valtavia.daybook.ui.screens

internal data class IncomeLedgerReferenceSummary(
    val ledgerSales: Long,
    val ledgerExpenses: Long,
    val recordedResult: Long,
    val referenceResult: Long,
    val assumedTaxableBase: Long,
    val nationalTax: Long,
    val localTax: Long,
    val totalTax: Long,
    val unknownCount: Int,
    val unknownGross: Long,
    val nationalRuleset: String,
    val localRuleset: String,
)
