/*
 * Groups a from/to string pair with lists of document and payment rows.
 */
package com.valtavia.daybook.data

data class LedgerExportSnapshot(
    val from: String,
    val to: String,
    val documents: List<ExportDocumentRow>,
    val payments: List<ExportPaymentRow>,
)
