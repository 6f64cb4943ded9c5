package com.valtavia.daybook.data

data class ConfirmedOriginEntity(
    val mutationId: String,
    val entityId: String,
    val entityVersion: Long?,
    val seq: Long?,
    val originalWriterEpoch: Long,
    val originalDatasetEpoch: String,
    val receiptJson: String,
    val confirmedAt: Long = System.currentTimeMillis(),
)
