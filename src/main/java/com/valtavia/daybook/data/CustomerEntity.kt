package com.valtavia.daybook.data

import java.util.UUID

/**
 * Id defaults to a random UUID; both versions start at 0 and confirmedSeq at null.
 */
data class CustomerEntity(
    val id: String = UUID.randomUUID().toString(),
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
