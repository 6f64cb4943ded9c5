package com.valtavia.daybook.sync

/**
 * Process-wide holder for the active [SyncCoordinator].
 */
object SyncRuntime {
    /**
     * Volatile so an assignment on one thread is visible to readers on others.
     */
    @Volatile
    var coordinator: SyncCoordinator? = null
}
