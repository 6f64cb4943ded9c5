/*
 * Renders one opening account as a column with the customer name and a muted line of source date
 * and remaining balance, followed by a reversal button, using the modifier its caller passes in. A
 * click goes through ReverseOpeningClick, which passes SheetAction.ReverseOpening for this account
 * to the open callback.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.textMuted

private class OpeningAccountItem(
    private val open: (SheetAction) -> Unit,
    private val account: OpeningAccount,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(itemModifier: Modifier) {
        Column(modifier = itemModifier) {
            Text(account.customerName)
            Text("${account.sourceDate} · 남은 ${won(account.balance)}", color = textMuted)
        }
        // Remembered per open and account pair, so the handler is rebuilt only when either key
        // changes.
        val onClick = remember(open, account) {
            ReverseOpeningClick(open, account)
        }
        // The button is enabled only when version is above zero. For example, version 0 leaves it
        // disabled and version 1 enables it.
        TextButton(
            onClick = onClick,
            modifier = itemModifier.heightIn(min = 48.dp),
            enabled = account.version > 0L,
        ) { Text("역분개") }
    }
}
