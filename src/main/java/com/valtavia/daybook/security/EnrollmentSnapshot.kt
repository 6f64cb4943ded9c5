/*
 * Holds an enrollment request's identifiers and status; both registration fields default to null.
 */
package com.valtavia.daybook.security

data class EnrollmentSnapshot(
    val requestId: String,
    val deviceId: String,
    val shopId: String,
    val thumbprint: String,
    val status: String,
    val registrationId: String? = null,
    val registrationEpoch: String? = null
)
