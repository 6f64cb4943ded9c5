/*
 * Groups pull epochs, an optional next cursor and the raw JSON event array.
 */
package com.valtavia.daybook.network

import org.json.JSONArray

data class PullResult(
    val writerEpoch: Long,
    val datasetEpoch: String,
    val nextCursor: String?,
    val events: JSONArray,
)
