/*
 * Runs suspend blocks one at a time across the process, making later callers wait on a shared
 * mutex.
 */
package com.valtavia.daybook.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SyncSingleFlightGate {
    private val processMutex = Mutex()

    suspend fun <T> run(block: suspend () -> T): T {
        return processMutex.withLock { block() }
    }
}
