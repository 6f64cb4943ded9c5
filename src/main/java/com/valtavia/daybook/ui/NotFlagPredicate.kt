package com.valtavia.daybook.ui

/** Matches once the observed flag is false. */
class NotFlagPredicate : suspend (Boolean) -> Boolean {
    /**
     * Returns true only for false, letting a first() wait until the flag drops.
     */
    override suspend fun invoke(flag: Boolean) = !flag
}
