/*
 * Parses the server's reply to a CSV import confirmation into a result and rejects replies that
 * break the expected shape.
 */
package com.valtavia.daybook.network

import org.json.JSONObject

data class CsvImportConfirmResult(
    val batchId: String,
    val requestId: String,
    val digest: String,
    val status: String,
    val rowCount: Int,
    val documentIds: List<String>,
) {
    companion object {
        fun parse(value: JSONObject): CsvImportConfirmResult {
            val ids = value.getJSONArray("document_ids")
            return CsvImportConfirmResult(
                batchId = value.getString("batch_id"),
                requestId = value.getString("request_id"),
                digest = value.getString("preview_digest"),
                status = value.getString("status"),
                rowCount = value.getInt("row_count"),
                documentIds = List(ids.length(), ids::getString)
            ).also {
                // Only the status APPLIED or DUPLICATE passes, and any failed check throws
                // IllegalArgumentException instead of returning a result.
                require(it.status in setOf("APPLIED", "DUPLICATE"))
                require(it.digest.matches(Regex("[0-9a-f]{64}")))
                // Each row must map to exactly one document id, so 3 rows need exactly 3 ids.
                require(it.documentIds.size == it.rowCount)
            }
        }
    }
}
