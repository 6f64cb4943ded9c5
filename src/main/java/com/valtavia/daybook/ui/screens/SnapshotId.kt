package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.TaxSnapshotSummary

/**
 * Key selector; duplicate row ids would give duplicate lazy-list keys, which Compose rejects.
 */
private object SnapshotId : (TaxSnapshotSummary) -> String {
    override fun invoke(row: TaxSnapshotSummary): String {
        return row.id
    }
}
