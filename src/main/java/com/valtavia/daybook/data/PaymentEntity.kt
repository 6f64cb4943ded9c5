/*
 * Room table row for one payment linked to a document by documentId, with a Long amount, method,
 * kind and business date; nullable fields default to null when not given.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Each listed column gets its own index, so lookups by any one of them avoid a full table scan; id
 * defaults to a fresh random UUID string per instance.
 */
@Entity(tableName = "payments", indices = [Index("documentId"), Index("businessDate"), Index("collectionGroupId"), Index("localMutationId")])
data class PaymentEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val amount: Long,
    val method: PaymentMethod,
    val kind: PaymentKind,
    val businessDate: String,
    val collectionGroupId: String? = null,
    val receivableAccountId: String? = null,
    val serverVersion: Long? = null,
    val confirmedSeq: Long? = null,
    val sourcePaymentEventId: String? = null,
    val reason: String? = null,
    val localMutationId: String? = null
)
