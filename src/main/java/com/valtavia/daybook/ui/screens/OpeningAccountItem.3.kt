package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier

import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.components.readableWon

private class OpeningAccountItem(
    private val items: List<OpeningAccount>,
    private val openSheet: (SheetAction) -> Unit,
    private val canWrite: Boolean,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val account = items[index]
        FigmaCard(Modifier.fillMaxWidth()) {
            Text("${account.customerName} · ${readableWon(account.balance)}")
            // Keyed on openSheet and account, so the click lambda keeps its identity across
            // recompositions until one of them changes.
            val onCancelOpening = remember(openSheet, account) {
                { openSheet(SheetAction.ReverseOpening(account)) }
            }
            // Reversal is enabled only with write permission and an account version above zero.
            CreditButton(
                text = "기초 취소",
                onClick = onCancelOpening,
                enabled = canWrite && account.version > 0,
            )
        }
    }
}
