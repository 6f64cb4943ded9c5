package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.LedgerActivity

class RedesignedHomeItemsContent(
    private val `$items`: List<LedgerActivity>,
    private val evidenceById: Map<String, LedgerActivity>,
    private val `$detail$delegate`: MutableState<LedgerActivity?>,
) {
    @Composable
    fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        val activity = `$items`[index]
        val evidenceForActivity = evidenceById.currentEvidence(activity)
        // The row shows whatever currentEvidence returned, but a tap stores the original list
        // activity in the detail state.
        OverviewLedgerRow(evidenceForActivity, { `$detail$delegate`.value = activity }, true)
    }
}
