/*
 * Adapts OpeningAccountItem into a ColumnScope composable, so one opening account can be placed
 * inside a column as a full-width AdaptiveRow with 8dp spacing.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.ui.components.AdaptiveRow

private class OpeningAccountRow(
    private val open: (SheetAction) -> Unit,
    private val account: OpeningAccount,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Each call builds a fresh OpeningAccountItem from the current open and account and passes it
     * as the row content.
     */
    @Composable
    override fun invoke(appCard: ColumnScope) {
        AdaptiveRow(
            modifier = Modifier.fillMaxWidth(),
            spacing = 8.dp,
            content = OpeningAccountItem(open, account),
        )
    }
}
