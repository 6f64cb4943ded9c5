/*
 * Holds one receivable: its source document, optional customer, Long sale, opening, received and
 * receivable amounts, a version and a nullable confirmedSeq.
 */
package com.valtavia.daybook.data

data class EffectiveReceivable(
    val id: String,
    val sourceDocumentId: String,
    val customerId: String?,
    val customerName: String?,
    val sourceDate: String,
    val netSaleAmount: Long,
    val netOpeningAmount: Long,
    val netReceivedAmount: Long,
    val receivableAmount: Long,
    val version: Long,
    val confirmedSeq: Long?
)
