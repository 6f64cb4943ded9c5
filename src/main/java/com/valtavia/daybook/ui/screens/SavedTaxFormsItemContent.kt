package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.valtavia.daybook.network.TaxSnapshotSummary

private class SavedTaxFormsItemContent(
    private val items: List<TaxSnapshotSummary>,
    private val state: TaxFormWorkspaceState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed on state and row: the handler is rebuilt only when either changes, not every
        // recomposition.
        val open = remember(state, row) { OpenSnapshotAction(state, row) }
        SnapshotRow(row = row, onOpen = open)
    }
}
