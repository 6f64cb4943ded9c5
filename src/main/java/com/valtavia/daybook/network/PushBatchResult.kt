/*
 * Pairs writer and dataset epochs with a list of PushResult entries.
 */
package com.valtavia.daybook.network

data class PushBatchResult(
    val writerEpoch: Long,
    val datasetEpoch: String,
    val results: List<PushResult>,
)
