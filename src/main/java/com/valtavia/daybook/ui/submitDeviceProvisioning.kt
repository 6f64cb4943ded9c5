/*
 * Sends a device enrollment request from the UI after stopping any approval polling and showing a
 * busy progress message. A successful response passes through the reenrollment policy, then is
 * saved to secure storage and published as the current enrollment; any failure becomes the gate
 * message.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.ui.screens.identityFailureMessage
import kotlinx.coroutines.Job

internal suspend fun submitDeviceProvisioning(
    approvalPollingJob: MutableState<Job?>,
    approvalPolling: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    gateMessage: MutableState<String?>,
    api: DaybookApi,
    ticket: String,
    assetReference: String,
    secureStore: SecureSessionStore,
    enrollment: MutableState<EnrollmentSnapshot?>,
) {
    // Stops a running approval poll before the new request starts.
    approvalPollingJob.value?.cancel()
    approvalPollingJob.value = null
    approvalPolling.value = false
    busy.value = true
    gateMessage.value = "등록 요청 중…"
    runCatching { api.provision(ticket, assetReference, "0.3.30", false) }
        .mapCatching(LegacyEnrollmentReenrollmentPolicy::pendingReplacement)
        .onSuccess {
            secureStore.saveEnrollment(it)
            enrollment.value = it
            gateMessage.value = null
        }
        .onFailure { gateMessage.value = identityFailureMessage(it) }
    // Reached on both outcomes because runCatching captures the exception.
    busy.value = false
}
