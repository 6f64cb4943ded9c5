/*
 * Room row holding a customer's edited fields before they are synced, with at most one row per
 * customer because customerId is the primary key.
 */
package com.valtavia.daybook.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique mutationId index makes a second row with the same mutationId fail as a constraint
 * conflict. Where a row leaves the two Set flags out, the schema stores 0 (false).
 */
@Entity(tableName = "pending_customer_edits", indices = [Index(value = ["mutationId"], unique = true)])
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
    @ColumnInfo(defaultValue = "0") val industryCategorySet: Boolean = false,
    @ColumnInfo(defaultValue = "0") val businessRegistrationNumberSet: Boolean = false
)
