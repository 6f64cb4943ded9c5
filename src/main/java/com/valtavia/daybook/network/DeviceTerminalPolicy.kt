/*
 * Classifies a failed response as terminal for the device only when both status and code match.
 */
package com.valtavia.daybook.network

object DeviceTerminalPolicy {
    private val terminalCodes = setOf(
        "DEVICE_SUSPENDED",
        "DEVICE_REVOKED",
        "WRITER_REPLACED",
        "RESTORE_REVIEW_REQUIRED",
        "AUTH_EPOCH_MISMATCH",
        "DEVICE_NOT_ACTIVE",
    )

    /**
     * A 403 with a null or unlisted code, or a listed code with 401, gives false.
     */
    fun isTerminal(status: Int, code: String?) = status == 403 && code in terminalCodes
}
