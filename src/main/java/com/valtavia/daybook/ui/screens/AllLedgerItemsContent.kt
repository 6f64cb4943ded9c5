package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valtavia.daybook.data.LedgerActivity

class AllLedgerItemsContent(
    private val `$items`: List<LedgerActivity>,
    private val onDetail: (LedgerActivity) -> Unit,
) {
    @Composable
    fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
    ) {
        val activity = `$items`[index]
        // The tap callback captures this row's activity, so it does not depend on the index later.
        OverviewLedgerRow(activity, { onDetail.invoke(activity) }, true)
    }
}
