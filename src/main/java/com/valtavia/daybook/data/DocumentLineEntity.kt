/*
 * Room entity holding one line of a document per row, linked to its document by documentId.
 * Amounts are whole Long values, and the id is a random UUID string unless the caller supplies
 * one.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The documentId and localMutationId indexes speed up queries that filter on either column. They
 * are not unique, so many lines may share a value.
 */
@Entity(tableName = "document_lines", indices = [Index("documentId"), Index("localMutationId")])
data class DocumentLineEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val lineNo: Int = 1,
    val label: String = "합계",
    val grossAmount: Long,
    val taxCategory: TaxCategory = TaxCategory.UNKNOWN,
    val supplyAmount: Long? = null,
    val vatAmount: Long? = null,
    val exemptAmount: Long? = null,
    val taxRuleVersion: String? = null,
    val originalLineId: String? = null,
    val confirmedSeq: Long? = null,
    val localMutationId: String? = null
)
