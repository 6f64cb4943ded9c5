package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeEstimate
import com.valtavia.daybook.network.IncomeTaxableBaseCandidate
import kotlinx.coroutines.CoroutineScope

/**
 * The candidate is fixed when this is built, so each callback always calculates for that one
 * candidate. calculate does all the work with these captured states.
 */
internal class IncomeTaxCalculateAction(
    private val candidate: IncomeTaxableBaseCandidate,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val confirmed: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val api: DaybookApi,
    private val result: MutableState<IncomeEstimate?>,
) : () -> Unit {
    override fun invoke() {
        calculate(
            candidate = candidate,
            scope = scope,
            busy = busy,
            confirmed = confirmed,
            message = message,
            api = api,
            result = result,
        )
    }
}
