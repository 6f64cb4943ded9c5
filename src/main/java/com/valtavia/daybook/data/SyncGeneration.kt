/*
 * Bundles three epoch values, and as a data class it compares equal only when all three match.
 */
package com.valtavia.daybook.data

data class SyncGeneration(
    val datasetEpoch: String,
    val writerEpoch: Long,
    val authEpoch: String,
)
