package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.ui.components.AdaptiveRow

/**
 * Card body for one customer's credit row. It ignores its ColumnScope receiver and lets
 * AdaptiveRow lay out CustomerCreditItem.
 */
private class CustomerCreditRowContent(
    private val open: (SheetAction) -> Unit,
    private val customer: CustomerListItem,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(appCard: ColumnScope) {
        // Full width with 8.dp spacing, matching the opening-account row.
        AdaptiveRow(
            modifier = Modifier.fillMaxWidth(),
            spacing = 8.dp,
            content = CustomerCreditItem(open, customer),
        )
    }
}
