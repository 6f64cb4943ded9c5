package com.valtavia.daybook.ui

/** Matches once the workspace is no longer busy. */
class NotBusyPredicate : suspend (Boolean) -> Boolean {
    /**
     * Returns true only for false, so a first() using it resumes once busy clears.
     */
    override suspend fun invoke(busy: Boolean) = !busy
}
