package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.VatPreview
import kotlinx.coroutines.CoroutineScope

internal class VatPreviewLoadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val result: MutableState<VatPreview?>,
    private val message: MutableState<String?>,
    private val api: DaybookApi,
    private val editingPeriod: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must match loadVatPreview's parameters.
        // start and end are passed as state holders, not copied strings.
        loadVatPreview(scope, loading, start, end, result, message, api, editingPeriod)
    }
}
