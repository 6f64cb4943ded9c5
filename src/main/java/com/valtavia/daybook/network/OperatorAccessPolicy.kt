/*
 * Classifies HTTP 403 replies by error code. Four codes mean the device must stop writing, and
 * AUTH_EPOCH_MISMATCH means it needs a new device session.
 */
package com.valtavia.daybook.network

object OperatorAccessPolicy {
    private val stoppedCodes = setOf(
        "DEVICE_SUSPENDED",
        "DEVICE_REVOKED",
        "DEVICE_NOT_ACTIVE",
        "WRITER_REPLACED"
    )

    fun stopsWriting(status: Int, code: String?): Boolean =
        status == 403 && code in stoppedCodes

    fun needsNewDeviceSession(status: Int, code: String?): Boolean =
        status == 403 && code == "AUTH_EPOCH_MISMATCH"
}
