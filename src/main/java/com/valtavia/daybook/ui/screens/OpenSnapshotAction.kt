package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.TaxSnapshotSummary

/**
 * Holds the whole row, yet only its id reaches openSnapshot.
 */
private class OpenSnapshotAction(
    private val state: TaxFormWorkspaceState,
    private val row: TaxSnapshotSummary,
) : () -> Unit {
    override fun invoke() {
        state.openSnapshot(row.id)
    }
}
