/*
 * Flat document record for export, with kind and bucket kept as plain strings.
 */
package com.valtavia.daybook.data

data class ExportDocumentRow(
    val id: String,
    val kind: String,
    val businessDate: String,
    val amount: Long,
    val memo: String,
    val customerName: String?,
    val expenseBucket: String?,
)
