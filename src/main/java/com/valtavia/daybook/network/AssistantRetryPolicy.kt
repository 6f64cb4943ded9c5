/*
 * Decides from an error code whether the same assistant request may be resent; a null code allows
 * it.
 */
package com.valtavia.daybook.network

object AssistantRetryPolicy {
    fun sameRequestRetryAllowed(code: String?): Boolean {
        return code !in setOf(
            "ASSISTANT_REQUEST_UNCERTAIN",
            "ASSISTANT_REQUEST_EXPIRED",
        )
    }
}
