/*
 * Prompts only for versions newer than the one last dismissed, and spaces update checks thirty
 * minutes apart.
 */
package com.valtavia.daybook.network

object AppUpdateRefreshPolicy {
    const val CHECK_INTERVAL_MILLIS = 30 * 60 * 1000L

    fun shouldPrompt(versionCode: Int, dismissedVersionCode: Int?): Boolean =
        dismissedVersionCode == null || versionCode > dismissedVersionCode

    fun delayUntilNextCheck(lastCheckMillis: Long?, nowMillis: Long): Long {
        if (lastCheckMillis == null) return 0L
        val elapsedMillis = nowMillis - lastCheckMillis
        // A clock set backwards gives a negative elapsed time, so the check runs at once.
        if (elapsedMillis < 0L) return 0L
        return (CHECK_INTERVAL_MILLIS - elapsedMillis).coerceAtLeast(0L)
    }
}
