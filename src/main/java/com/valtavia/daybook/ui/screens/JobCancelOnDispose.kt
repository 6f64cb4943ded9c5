/*
 * Cancels the jobs currently held in two Compose states when the owning disposable effect is
 * disposed.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class JobCancelOnDispose(
    private val requestJobState: MutableState<Job?>,
    private val historyJobState: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Each state is read only at dispose time, so whichever job it holds then gets cancelled;
        // null is skipped.
        requestJobState.value?.cancel()
        historyJobState.value?.cancel()
    }
}
