/*
 * Immutable pair of a request id and a refresh-token binding string.
 */
package com.valtavia.daybook.security

data class PendingRefreshRequest(
    val requestId: String,
    val refreshTokenBinding: String,
)
