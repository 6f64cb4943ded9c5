/*
 * Holds a ledger export's scope, URI string and label.
 */
package com.valtavia.daybook.ui.screens

data class PendingLedgerExport(val scope: String, val uri: String, val label: String)
