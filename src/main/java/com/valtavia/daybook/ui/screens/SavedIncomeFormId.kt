package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.network.TaxSnapshotSummary

internal object SavedIncomeFormId : (TaxSnapshotSummary) -> String {
    /**
     * Returns the summary's id unchanged; summaries sharing an id give equal results.
     */
    override fun invoke(summary: TaxSnapshotSummary) = summary.id
}
