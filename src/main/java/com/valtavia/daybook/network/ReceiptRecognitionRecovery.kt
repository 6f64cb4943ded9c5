/*
 * Validates a receipt recognition recovery record at construction, so an instance exists only with
 * a canonical request id, an optional canonical job id and a known target.
 */
package com.valtavia.daybook.network

import java.util.UUID

data class ReceiptRecognitionRecovery(
    val requestId: String,
    val jobId: String?,
    val target: String,
) {
    init {
        require(requestId.isCanonicalUuid()) { "invalid receipt recognition request id" }
        jobId?.let { require(it.isCanonicalUuid()) { "invalid receipt recognition job id" } }
        require(target in setOf("EXPENSE", "SALE")) { "invalid receipt recognition target" }
    }
}

private fun String.isCanonicalUuid(): Boolean {
    // Parsing must succeed and print back the same text, so uppercase or otherwise non-canonical
    // UUID strings fail.
    return runCatching { UUID.fromString(this).toString() == this }.getOrDefault(false)
}
