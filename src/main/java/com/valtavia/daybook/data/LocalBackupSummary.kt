/*
 * Describes a backup's user, shop, creation time, row counts per table, and attachment count and
 * total bytes.
 */
package com.valtavia.daybook.data

data class LocalBackupSummary(
    val userId: String,
    val shopId: String,
    val createdAt: String,
    val tableCounts: Map<String, Long>,
    val attachmentCount: Int,
    val attachmentBytes: Long
)
