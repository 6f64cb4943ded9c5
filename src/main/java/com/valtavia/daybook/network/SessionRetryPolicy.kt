package com.valtavia.daybook.network

import com.valtavia.daybook.security.SessionSnapshot

internal object SessionRetryPolicy {
    private val refreshableCodes = setOf("INVALID_SESSION", "DEVICE_PROOF_REQUIRED")

    fun shouldRefresh(
        status: Int,
        code: String?,
    ): Boolean = status == 401 && code in refreshableCodes

    fun trustedNow(
        session: SessionSnapshot,
        elapsedRealtime: Long,
        bootCount: Int,
    ): Long? {
        // Server time is only trusted within the same boot and while the monotonic clock moves forward.
        if (bootCount != session.bootCount || elapsedRealtime < session.elapsedRealtimeAtServer) return null
        // Elapsed milliseconds are truncated to whole seconds, so a reading taken 2,500 ms after
        // the server time adds 2 to serverEpoch, not 3.
        return session.serverEpoch + (elapsedRealtime - session.elapsedRealtimeAtServer) / 1_000
    }
}
