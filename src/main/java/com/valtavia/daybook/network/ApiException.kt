/*
 * Carries the HTTP status, an optional error code and an optional retry delay in seconds.
 */
package com.valtavia.daybook.network

class ApiException(
    val status: Int,
    val code: String?,
    val retryAfterSeconds: Long?,
    message: String,
) : RuntimeException(message)
