/*
 * Holds one parsed tax snapshot and keeps its result as raw JSON.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class TaxSnapshotSummary(
    val id: String,
    val kind: String,
    val revision: Int,
    val ruleset: String,
    val createdAt: String,
    val result: JSONObject,
)
