/*
 * Holds one mutation's push outcome; entityVersion and commitCursor may be null.
 */
package com.valtavia.daybook.network

data class PushResult(
    val mutationId: String,
    val status: String,
    val responseJson: String,
    val entityVersion: Long?,
    val commitCursor: String?,
)
