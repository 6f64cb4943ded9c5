package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.DaybookApi
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the same call with the same arguments as IncomeTaxLedgerLoader, so any change to
 * incomeTaxLoadLedgerReference affects both callbacks.
 */
internal class IncomeTaxLedgerLoaderAlt(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val referenceLoading: MutableState<Boolean>,
    private val ledgerReference: MutableState<AssistantReply?>,
    private val referenceMessage: MutableState<String?>,
    private val api: DaybookApi,
) : () -> Unit {
    override fun invoke() {
        incomeTaxLoadLedgerReference(
            scope = scope,
            busy = busy,
            referenceLoading = referenceLoading,
            ledgerReference = ledgerReference,
            referenceMessage = referenceMessage,
            api = api,
        )
    }
}
