package com.valtavia.daybook.data

import androidx.room.PrimaryKey

/**
 * Keyed by customerId, so at most one pending edit per customer. Each Set flag marks whether its
 * nullable field was given.
 */
data class PendingCustomerEditEntity(
    @PrimaryKey val customerId: String,
    val mutationId: String,
    val name: String,
    val normalizedName: String,
    val phone: String?,
    val note: String?,
    val archived: Boolean,
    val industryCategory: String? = null,
    val businessRegistrationNumber: String? = null,
    val industryCategorySet: Boolean = false,
    val businessRegistrationNumberSet: Boolean = false
)
