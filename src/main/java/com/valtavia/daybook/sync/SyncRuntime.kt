package com.valtavia.daybook.sync

/**
 * Process-wide holder for the active [SyncCoordinator].
 */
object SyncRuntime {
    /**
     * Volatile so an assignment on one thread is visible to readers on others.
     */
    @Volatile
    @set:JvmName("assignCoordinator")
    var coordinator: SyncCoordinator? = null

    @Synchronized
    fun setCoordinator(value: SyncCoordinator) {
        coordinator = value
    }

    /**
     * Identity check, so only the coordinator the caller registered is cleared; one registered
     * later stays in place.
     */
    @Synchronized
    fun clearCoordinator(value: SyncCoordinator) {
        if (coordinator === value) coordinator = null
    }
}
