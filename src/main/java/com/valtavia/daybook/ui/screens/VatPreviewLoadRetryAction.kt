package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.VatPreview
import kotlinx.coroutines.CoroutineScope

internal class VatPreviewLoadRetryAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val start: MutableState<String>,
    private val end: MutableState<String>,
    private val result: MutableState<VatPreview?>,
    private val message: MutableState<String?>,
    private val api: DaybookApi,
    private val editingPeriod: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A retry makes the same loadVatPreview call as VatPreviewLoadAction, using the same state
     * holders instead of a saved period.
     */
    override fun invoke() {
        loadVatPreview(scope, loading, start, end, result, message, api, editingPeriod)
    }
}
