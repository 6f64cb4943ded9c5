package com.valtavia.daybook.data

/**
 * 받을 돈(미수금) 엔티티.
 */
data class ReceivableEntity(
    val id: String,
    val sourceDocumentId: String,
    val customerId: String?,
    val customerName: String?,
    val sourceDate: String,
    val netSaleAmount: Long,
    val netOpeningAmount: Long = 0,
    val netReceivedAmount: Long = 0,
    val receivableAmount: Long,
    val version: Long = 0,
    val confirmedSeq: Long? = null,
    val localMutationId: String? = null,
)
