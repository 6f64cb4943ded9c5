/*
 * Tracks whether startup entry is still pending and, after entry, whether the user has gone ten
 * minutes without interaction. completeEntry starts the idle clock, reportUserInteraction
 * refreshes it, checkInactivity raises idlePending when the time has passed, and resumeEntry
 * clears the flag and restarts the clock.
 */
package com.valtavia.daybook.ui

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StartupEntryViewModel(
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : ViewModel() {
    private val mutablePending = MutableStateFlow(true)
    val pending: StateFlow<Boolean> = mutablePending.asStateFlow()
    private val mutableIdlePending = MutableStateFlow(false)
    val idlePending: StateFlow<Boolean> = mutableIdlePending.asStateFlow()
    private var lastInteractionAtMillis = 0L

    fun completeEntry() {
        mutablePending.value = false
        lastInteractionAtMillis = clock()
    }

    fun reportUserInteraction() {
        // Interactions before completeEntry are ignored. After the idle flag is set they refresh
        // the clock but do not clear the flag.
        if (!mutablePending.value) lastInteractionAtMillis = clock()
    }

    fun checkInactivity() {
        // Example: entry at 1,000 ms and a check at 601,000 ms gives exactly 600,000, so the flag
        // is set because the test uses >=. Once it is set, later checks do nothing until
        // resumeEntry.
        if (!mutablePending.value && !mutableIdlePending.value &&
            clock() - lastInteractionAtMillis >= IDLE_TIMEOUT_MILLIS
        ) {
            mutableIdlePending.value = true
        }
    }

    fun resumeEntry() {
        mutableIdlePending.value = false
        lastInteractionAtMillis = clock()
    }

    companion object {
        const val IDLE_TIMEOUT_MILLIS = 10 * 60 * 1000L
    }
}
