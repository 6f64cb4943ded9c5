/*
 * Makes one activation attempt for a pending enrollment, showing a busy flag and a status message
 * during the API call. On success it saves and publishes the enrollment, clears the message and
 * moves the gate to CheckingUser, but only if the policy accepts the current snapshot. A failure
 * becomes a user message.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.LicenseVerifier
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.ui.screens.identityFailureMessage

internal suspend fun activateApprovedLease(
  busy: MutableState<Boolean>,
  gateMessage: MutableState<String?>,
  api: DaybookApi,
  pending: EnrollmentSnapshot,
  verifier: LicenseVerifier,
  enrollmentState: MutableState<EnrollmentSnapshot?>,
  secureStore: SecureSessionStore,
  gate: MutableState<AccessGate>,
) {
  busy.value = true
  gateMessage.value = "승인 확인 중…"
  runCatching {
    api.activateApproved(pending.deviceId, verifier)
  }.onSuccess {
    val latest = enrollmentState.value
    // If the enrollment was replaced during the call, the policy yields null and nothing is saved
    // or changed.
    LegacyEnrollmentReenrollmentPolicy.activateIfCurrentPending(latest, pending)?.let { updated ->
      secureStore.saveEnrollment(updated)
      enrollmentState.value = updated
      gateMessage.value = null
      gate.value = AccessGate.CheckingUser
    }
  }.onFailure { error ->
    gateMessage.value = identityFailureMessage(error)
  }
  busy.value = false
}
