package com.valtavia.daybook.data

/** One row of the customer list. */
data class CustomerListItem(
    val id: String,
    val name: String,
    val phone: String?,
    val note: String?,
    val archived: Boolean,
    val version: Long,
    val receivablesVersion: Long,
    val pending: Boolean,
    val industryCategory: String? = null,
    val businessRegistrationNumber: String? = null,
)
