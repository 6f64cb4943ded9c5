/*
 * Pairs a backup summary with the backup's format version and database schema version.
 */
package com.valtavia.daybook.data

data class LocalBackupPreview(
    val summary: LocalBackupSummary,
    val formatVersion: Int,
    val databaseSchemaVersion: Int
)
