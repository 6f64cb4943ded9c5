/*
 * Holds a numeric writer epoch and a text dataset epoch together as one value.
 */
package com.valtavia.daybook.data

data class EpochSnapshot(
    val writerEpoch: Long,
    val datasetEpoch: String,
)
