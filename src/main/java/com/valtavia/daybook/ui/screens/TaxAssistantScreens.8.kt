package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.Composable
import com.valtavia.daybook.network.DaybookApi

/*
 * The TaxFormScreen composable shows the tax form workspace and passes on the review callbacks.
 */

@Composable
fun TaxFormScreen(
    api: DaybookApi,
    state: TaxFormWorkspaceState = rememberTaxFormWorkspaceState(api),
    onReviewEvidence: () -> Unit = {},
    onReviewSales: () -> Unit = {},
) {
    // The default state is built from api unless a caller supplies its own; both review callbacks
    // default to doing nothing.
    TaxFormWorkspace(
        api = api,
        workspace = state,
        onReviewEvidence = onReviewEvidence,
        onReviewSales = onReviewSales,
    )
}
