package com.valtavia.daybook.data

data class LocalPrivateStateEntity(
    val key: String,
    val valueJson: String,
    val version: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
