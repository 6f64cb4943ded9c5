package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 받을 돈(미수금) 엔티티.
 */
@Entity(tableName = "receivables", indices = [Index("customerId"), Index("sourceDate"), Index("localMutationId")])
data class ReceivableEntity(
    @PrimaryKey val id: String,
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
