package com.valtavia.daybook.network

import java.io.IOException

/**
 * A 4xx error never allows a restore, and an ineligible stored session blocks every case.
 */
object OfflineUserRestorePolicy {
    /**
     * A stored session may be restored offline only after a transport failure,
     * or after a server error while a lease is still active.
     */
    fun allows(
        error: Throwable,
        storedSessionEligible: Boolean,
        activeLease: Boolean,
    ): Boolean = storedSessionEligible && when (error) {
        is IOException -> true
        is ApiException -> error.status in 500..599 && activeLease
        else -> false
    }
}
