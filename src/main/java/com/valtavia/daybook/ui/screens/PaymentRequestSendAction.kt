/*
 * Adapts the send step to a callback that takes three strings: merchantKey, leg and message.
 * Building the action captures the recovery list, the write flag, the back gate, the coroutine
 * scope and several state holders. Each call passes these to the top-level send function, together
 * with its three arguments. The holders themselves are passed, not copies of their values, so send
 * gets the contents they hold when the callback fires.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.MessagingServiceStatus
import com.valtavia.daybook.network.PendingMessagingRequest

import kotlinx.coroutines.CoroutineScope

internal class PaymentRequestSendAction(
    private val recoveries: MutableState<List<PendingMessagingRequest>>,
    private val canWrite: Boolean,
    private val backGate: PaymentRequestBackGate,
    private val scope: CoroutineScope,
    private val serviceStatus: MutableState<MessagingServiceStatus?>,
    private val profileLoaded: MutableState<Boolean>,
    private val recoveryLoaded: MutableState<Boolean>,
    private val operationBusy: MutableState<Boolean>,
    private val recoveryError: MutableState<String?>,
    private val api: DaybookApi,
    private val results: MutableState<Map<String, String?>>,
    private val resubmitAllowed: MutableState<Set<String>>,
) : (String, String, String) -> Unit {
    /**
     * All three parameters are plain Strings, so the compiler won't catch arguments given in the
     * wrong order. Callers must pass the merchant key, then the leg, then the message.
     */
    override fun invoke(merchantKey: String, leg: String, message: String) {
        send(
            recoveries = recoveries,
            canWrite = canWrite,
            backGate = backGate,
            scope = scope,
            serviceStatus = serviceStatus,
            profileLoaded = profileLoaded,
            recoveryLoaded = recoveryLoaded,
            operationBusy = operationBusy,
            recoveryError = recoveryError,
            api = api,
            results = results,
            resubmitAllowed = resubmitAllowed,
            merchantKey = merchantKey,
            leg = leg,
            message = message,
        )
    }
}
