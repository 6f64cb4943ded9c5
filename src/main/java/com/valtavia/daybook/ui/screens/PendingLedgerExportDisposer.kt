/*
 * Disposal hook that deletes the staged ledger export file and clears its state, unless the
 * activity is only being recreated for a configuration change.
 */
package com.valtavia.daybook.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * 구성 변경 중이 아닐 때만 보류 중인 임시 산출물을 삭제하고 상태를 비운다.
 */
internal class PendingLedgerExportDisposer(
    private val activity: Activity?,
    private val pendingExportState: MutableState<PendingLedgerExport?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity counts as not changing, so cleanup runs.
        if (activity?.isChangingConfigurations == true) return
        pendingExportState.value?.let { pending -> discardLedgerExport(context, Uri.parse(pending.uri)) }
        pendingExportState.value = null
    }
}
