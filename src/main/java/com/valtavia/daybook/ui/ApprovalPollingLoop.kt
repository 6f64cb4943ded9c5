/*
 * Polls for approval. Each round rereads the enrollment and stops once it is gone or no longer
 * PENDING. A successful activation the policy accepts is saved and published, moves the gate to
 * CheckingUser and ends the loop. On every exit, including cancellation, the finally block clears
 * the polling flag and job.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Tries activation up to 9 times, 15 s apart, while the enrollment stays pending.
internal suspend fun approvalPollingLoop(
  enrollmentState: MutableState<EnrollmentSnapshot?>,
  api: DaybookApi,
  verifier: LicenseVerifier,
  secureStore: SecureSessionStore,
  gateMessage: MutableState<String?>,
  gate: MutableState<AccessGate>,
  approvalPolling: MutableState<Boolean>,
  approvalPollingJob: MutableState<Job?>,
) {
  try {
  var delayNext = false
  repeat(9) {
    val pending = enrollmentState.value ?: return
    if (pending.status != "PENDING") return
    // The first attempt runs at once and only later ones wait, so eight waits make nine attempts
    // span about 120 s.
    if (delayNext) {
      delay(15_000)
    }
    delayNext = true

    // Errors are caught here so a failed call just falls through to the next round.
    val result = runCatching {
      api.activateApproved(pending.deviceId, verifier)
    }
    if (result.isSuccess) {
      val latest = enrollmentState.value
      LegacyEnrollmentReenrollmentPolicy.activateIfCurrentPending(latest, pending)?.let { updated ->
        secureStore.saveEnrollment(updated)
        enrollmentState.value = updated
        gateMessage.value = null
        gate.value = AccessGate.CheckingUser
        return
      }
    }
  }
  } finally {
    approvalPolling.value = false
    approvalPollingJob.value = null
  }
}
