/*
 * Records which job, attachment and hash a client-side source check confirmed.
 */
package com.valtavia.daybook.network

data class BusinessRegistrationSourceVerification(
    val jobId: String,
    val attachmentId: String,
    val sourceSha256: String,
)
