/*
 * Drives payment-request texts through the messaging API. send either journals a new request or
 * reuses a customer's journaled one, then marks it attempted, sends it and records the result;
 * lookup fetches the server's result for a journaled request. Both share the page's state holders:
 * operationBusy lets only one operation run at a time, results holds one text per customer id, and
 * resubmitAllowed holds the request ids that may be sent again. Each launched operation ends by
 * reloading the journal into recoveries, and messagingResultText turns a send status into the text
 * that is shown.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.MessagingRecoveryPolicy
import com.valtavia.daybook.network.MessagingRequestStatus
import com.valtavia.daybook.network.MessagingSendResult
import com.valtavia.daybook.network.MessagingServiceStatus
import com.valtavia.daybook.network.MessagingWire
import com.valtavia.daybook.network.PendingMessagingRequest
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends one payment-request text (customer id, phone, text): the request is journaled on the
 * device first, marked as attempted, sent once and its result recorded. A customer's journaled
 * request is sent again under its own id only where MessagingRecoveryPolicy offers it. A back press
 * held while the journal write was not yet durable leaves the journaled request unsent.
 */
internal fun send(
    recoveries: MutableState<List<PendingMessagingRequest>>,
    canWrite: Boolean,
    backGate: PaymentRequestBackGate,
    scope: CoroutineScope,
    serviceStatus: MutableState<MessagingServiceStatus?>,
    profileLoaded: MutableState<Boolean>,
    recoveryLoaded: MutableState<Boolean>,
    operationBusy: MutableState<Boolean>,
    recoveryError: MutableState<String?>,
    api: DaybookApi,
    results: MutableState<Map<String, String?>>,
    resubmitAllowed: MutableState<Set<String>>,
    merchantKey: String,
    leg: String,
    message: String,
) {
    val status = serviceStatus.value
    // Any unmet condition makes the call return silently, without a result text and without
    // touching busy or the back gate.
    if (!canWrite || status == null || !status.enabled || !status.available || !profileLoaded.value ||
        !recoveryLoaded.value || recoveryError.value != null || operationBusy.value
    ) return
    // Only the first journaled request for this customer is considered, and its stored phone and
    // text are used in place of the leg and message arguments.
    val existing = recoveries.value.firstOrNull { it.customerId == merchantKey }
    if (existing != null &&
        !MessagingRecoveryPolicy.canOfferSameIdResubmit(existing.stage, existing.requestId in resubmitAllowed.value)
    ) return
    // validate throws IllegalArgumentException for input it rejects; in that case nothing is
    // journaled and no coroutine starts.
    val request = existing ?: try {
        PendingMessagingRequest(
            merchantKey, UUID.randomUUID().toString(), MessagingWire.normalizePhone(leg),
            MessagingWire.normalizeText(message), Instant.now().toString(),
        ).validate()
    } catch (error: IllegalArgumentException) {
        results.value = results.value + (merchantKey to userFacingFailure(UserFacingFlow.LEDGER_SAVE, error))
        return
    }
    // Busy is set before launching, so a second tap that arrives before the coroutine runs is
    // stopped by the guard above.
    operationBusy.value = true
    // A reused request is already journaled, so the gate does not have to wait for a durable
    // write.
    backGate.begin(alreadyDurable = existing != null)
    scope.launch {
        try {
            if (existing == null) {
                api.prepareMessagingRequest(request)
                recoveries.value = recoveries.value + request
                // When this returns true the request stays journaled and unsent, and the finally
                // block still reloads the journal, clears busy and releases the gate.
                if (backGate.durableWriteFinished()) return@launch
            }
            val attempted = api.markMessagingPostAttempted(request)
            recoveries.value = recoveries.value.map { if (it.requestId == attempted.requestId) attempted else it }
            // The id leaves resubmitAllowed once it is marked attempted, so resubmit is not
            // offered again until a later lookup gets a 404.
            resubmitAllowed.value = resubmitAllowed.value - attempted.requestId
            val result = api.sendMessage(attempted.requestId, attempted.recipientPhone, attempted.text)
            api.recordMessagingResult(attempted, result)
            results.value = results.value + (merchantKey to messagingResultText(result))
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so leaving the screen is not shown as a send failure.
            throw error
        } catch (error: Exception) {
            results.value = results.value + (merchantKey to userFacingFailure(UserFacingFlow.LEDGER_SAVE, error))
        } finally {
            // If the reload fails, recoveries keeps its local copy, including any entries added or
            // replaced above.
            runCatching { api.pendingMessagingRequests() }.onSuccess { recoveries.value = it }
            operationBusy.value = false
            backGate.finishOperation()
        }
    }
}

/**
 * Asks the server for the result of one journaled request and records it. A request the server
 * never received (404) may be sent again under the same id.
 */
internal fun lookup(
    canWrite: Boolean,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    recoveryError: MutableState<String?>,
    api: DaybookApi,
    recoveries: MutableState<List<PendingMessagingRequest>>,
    recoveryLoaded: MutableState<Boolean>,
    results: MutableState<Map<String, String?>>,
    resubmitAllowed: MutableState<Set<String>>,
    row: PendingMessagingRequest,
) {
    if (!canWrite || !recoveryLoaded.value || recoveryError.value != null || operationBusy.value) return
    operationBusy.value = true
    scope.launch {
        try {
            val result = api.messagingRequest(row.requestId)
            api.recordMessagingResult(row, result)
            results.value = results.value + (row.customerId to messagingResultText(result))
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // Only a 404 makes the id resubmittable; any other API status is shown as a sync
            // failure.
            if (error.status == 404) resubmitAllowed.value = resubmitAllowed.value + row.requestId
            results.value = results.value + (
                row.customerId to if (error.status == 404) "서버에 이 문자 요청이 없습니다. 같은 요청을 다시 보낼 수 있습니다."
                else userFacingFailure(UserFacingFlow.SYNC, error)
                )
        } catch (error: Exception) {
            results.value = results.value + (row.customerId to userFacingFailure(UserFacingFlow.SYNC, error))
        } finally {
            runCatching { api.pendingMessagingRequests() }.onSuccess { recoveries.value = it }
            operationBusy.value = false
        }
    }
}

private fun messagingResultText(result: MessagingSendResult): String = when (result.status) {
    MessagingRequestStatus.ACCEPTED -> "문자를 보냈습니다."
    // For example, an errorCode of "E42" appends " (E42)", while a null code appends nothing.
    MessagingRequestStatus.FAILED -> "문자를 보내지 못했습니다.${result.errorCode?.let { " ($it)" }.orEmpty()}"
    MessagingRequestStatus.UNKNOWN, MessagingRequestStatus.PENDING -> "발송 결과를 아직 알 수 없습니다. 잠시 뒤 발송 결과를 확인해 주세요."
}
