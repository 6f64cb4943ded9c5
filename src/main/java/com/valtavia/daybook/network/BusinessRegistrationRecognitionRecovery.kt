/*
 * Records the ids needed to resume a business registration recognition, and construction fails
 * unless each given id is a canonical UUID string.
 */
package com.valtavia.daybook.network

data class BusinessRegistrationRecognitionRecovery(
    val requestId: String,
    val attachmentId: String,
    val jobId: String?,
) {
    init {
        require(canonicalUuid(requestId)) { "invalid business recognition request id" }
        require(canonicalUuid(attachmentId)) { "invalid business recognition attachment id" }
        // A null job id skips the check and makes recovery create a new job.
        jobId?.let { require(canonicalUuid(it)) { "invalid business recognition job id" } }
    }
}
