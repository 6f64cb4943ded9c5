/*
 * Room row in local_private_state holding one JSON value under its key, with a version.
 */
package com.valtavia.daybook.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_private_state")
data class LocalPrivateStateEntity(
    @PrimaryKey val key: String,
    val valueJson: String,
    val version: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
