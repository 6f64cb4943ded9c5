/*
 * Timeouts: 8 seconds per manifest call, 8.5 seconds per check.
 */
package com.valtavia.daybook.network

object AppUpdateTimingPolicy {
    const val MANIFEST_CALL_TIMEOUT_SECONDS = 8L
    const val CHECK_TIMEOUT_MILLIS = 8_500L
}
