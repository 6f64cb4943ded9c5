/*
 * Renders the saved snapshot at position i of a lazy list as a row; tapping it asks the workspace
 * state to open that snapshot by id.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valtavia.daybook.network.TaxSnapshotSummary

@Composable
        internal fun LazyItemScope.SavedIncomeFormItem(
            i: Int,
            items: List<TaxSnapshotSummary>,
            state: IncomeTaxFormWorkspaceState,
        ) {

                // i must be a valid index into items, or the lookup throws.
                val summary = items[i]
                IncomeSnapshotRow(
                    summary = summary,
                    onClick = { state.openSnapshot(summary.id) },
                )
}
