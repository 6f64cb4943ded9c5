/*
 * Room row for a customer, with a random UUID id by default and record and receivables versions
 * that each start at zero.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * No two rows may share a normalizedName, while localMutationId is indexed but may repeat.
 */
@Entity(tableName = "customers", indices = [Index(value = ["normalizedName"], unique = true), Index("localMutationId")])
data class CustomerEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val normalizedName: String,
    val version: Long = 0L,
    val receivablesVersion: Long = 0L,
    val confirmedSeq: Long? = null,
    val phone: String? = null,
    val note: String? = null,
    val archived: Boolean = false,
    val localMutationId: String? = null,
    val industryCategory: String? = null,
    val businessRegistrationNumber: String? = null,
)
