/*
 * Rate-limits write-access checks by elapsed time.
 */
package com.valtavia.daybook.network

internal object WriteAccessCheckSchedule {

    const val MIN_INTERVAL_MILLIS = 15L * 60_000L
    const val RECHECK_MILLIS = 3L * 60L * 60_000L

    /**
     * A reading earlier than the last check counts as due; last 0 and now 900000 is exactly due.
     */
    fun isDue(lastCheckElapsedRealtime: Long?, elapsedRealtime: Long): Boolean =
        lastCheckElapsedRealtime == null ||
            elapsedRealtime < lastCheckElapsedRealtime ||
            elapsedRealtime - lastCheckElapsedRealtime >= MIN_INTERVAL_MILLIS
}
