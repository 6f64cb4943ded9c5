package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeLedgerInput
import kotlinx.coroutines.CoroutineScope

internal class IncomeTaxLedgerFetch(
    private val api: DaybookApi,
    private val ledger: MutableState<IncomeLedgerInput?>,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failure becomes a message instead of being thrown, and ledger keeps its previous
        // value.
        runCatching { api.incomeLedgerInput() }
            .onSuccess { ledger.value = it }
            .onFailure { message.value = taxError(it) }
        // busy is cleared after either outcome.
        busy.value = false
    }
}
