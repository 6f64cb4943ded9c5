/*
 * Flat payment record for export, holding amount, method and an optional customer name.
 */
package com.valtavia.daybook.data

data class ExportPaymentRow(
    val id: String,
    val kind: String,
    val businessDate: String,
    val amount: Long,
    val method: String,
    val customerName: String?,
)
