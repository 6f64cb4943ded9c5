/*
 * Packs one pending request row and the screen's state into a no-argument callback. Each call
 * passes everything, unchanged, to the top-level lookup function.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.PendingMessagingRequest

import kotlinx.coroutines.CoroutineScope

internal class PaymentRequestLookupAction(
    private val row: PendingMessagingRequest,
    private val canWrite: Boolean,
    private val scope: CoroutineScope,
    private val operationBusy: MutableState<Boolean>,
    private val recoveryError: MutableState<String?>,
    private val api: DaybookApi,
    private val recoveries: MutableState<List<PendingMessagingRequest>>,
    private val recoveryLoaded: MutableState<Boolean>,
    private val results: MutableState<Map<String, String?>>,
    private val resubmitAllowed: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * The row and canWrite are fixed when the action is built, so a new row or permission needs a
     * new instance. The MutableState holders are passed as shared references, so any change made
     * through them reaches every other reader of the same holders.
     */
    override fun invoke() {
        lookup(
            canWrite = canWrite,
            scope = scope,
            operationBusy = operationBusy,
            recoveryError = recoveryError,
            api = api,
            recoveries = recoveries,
            recoveryLoaded = recoveryLoaded,
            results = results,
            resubmitAllowed = resubmitAllowed,
            row = row,
        )
    }
}
