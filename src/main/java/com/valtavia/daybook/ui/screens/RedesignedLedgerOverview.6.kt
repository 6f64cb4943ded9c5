package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.ui.theme.figmaText
import java.time.YearMonth

@Composable
private fun LedgerBalanceColumn(totalReceivables: Long?, totalPayables: Long?, days: List<*>, selectedMonth: MutableState<YearMonth>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("${selectedMonth.value.monthValue}월 남은 돈", color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
        Text(overviewMoney(checkedMoneyDifference(totalReceivables, totalPayables)), color = Color.White, style = figmaText(56, 64, FontWeight.Bold))
        // The count is the number of entries in days, not a sum of amounts.
        Text("판 돈에서 쓴 돈을 뺀 값 · ${days.size}건", Modifier.padding(top = 8.dp), color = Color(0xFFD6DFF7), style = figmaText(20, 30))
    }
}

@Composable
private fun ChipText(text: String, selected: MutableState<String>) = Text(text, Modifier.heightIn(min = 52.dp).padding(horizontal = 24.dp, vertical = 10.dp), style = figmaText(20, 32, if (selected.value == text) FontWeight.Bold else FontWeight.Medium))

private fun onChipSelected(chip: String, selected: MutableState<String>) {
    selected.value = chip
}

@Composable
private fun LedgerHeroFact(label: String, value: Long?, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Text(label, color = Color(0xFFD6DFF7), style = figmaText(18, 26, FontWeight.Bold))
        // Kept to one line so long amounts are cut off with an ellipsis instead of wrapping in the
        // hero row.
        Text(overviewMoney(value), color = Color.White, style = figmaText(30, 38, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Signed total of a day's rows: receivable movements when creditOnly, otherwise sales and expenses.
fun ledgerDaySummary(rows: List<LedgerActivity>, creditOnly: Boolean = false): Long? = rows.map { activity ->
    if (creditOnly) {
        // Opening a receivable raises the balance and a collection lowers it, and each reversal
        // undoes its own entry. For example, opening 10000 and collecting 4000 gives 6000. Types
        // not listed add 0.
        when (activity.type) {
            "OPENING_RECEIVABLE" -> activity.amount
            "OPENING_REVERSAL" -> -activity.amount
            "COLLECTION_REVERSAL" -> activity.amount
            "RECEIVABLE_COLLECTION" -> -activity.amount
            else -> 0L
        }
    } else {
        // Sales count as plus and expenses as minus, and each reversal flips its own sign. For
        // example, a 50000 sale and a 20000 expense give 30000. Other types, including receivable
        // rows, add 0.
        when (activity.type) {
            "EXPENSE" -> -activity.amount
            "SALE" -> activity.amount
            "EXPENSE_REVERSAL" -> activity.amount
            "SALE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }
}.let(::checkedMoneySum)

internal fun selectLedgerActivity(
    selected: MutableState<LedgerActivity?>,
    activity: LedgerActivity
) {
    selected.value = activity
}
private fun ledgerActivityRows(state: State<List<LedgerActivity>>): List<LedgerActivity> = state.value
private fun customerBalanceRows(state: State<List<CustomerBalance>>): List<CustomerBalance> = state.value
private fun evidenceRows(state: State<List<EffectiveDocumentEvidence>>): List<EffectiveDocumentEvidence> = state.value
private fun setSelectedMonth(state: MutableState<YearMonth>, value: YearMonth) { state.value = value }
private fun setSelectedChip(state: MutableState<String>, value: String) { state.value = value }
private fun setSelectedType(state: MutableState<String?>, value: String?) { state.value = value }
