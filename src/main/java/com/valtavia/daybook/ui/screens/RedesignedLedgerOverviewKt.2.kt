package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.ui.components.FigmaPill
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import java.time.YearMonth

// LazyColumn content of the all-ledger screen: title with month switcher, totals card,
// filter chips with search field, then the ledger entries grouped by business day.
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.allLedgerScreenItems(
    ledgers: List<LedgerActivity>,
    monthState: MutableState<YearMonth>,
    income: Long?,
    expense: Long?,
    heroEntries: List<LedgerActivity>,
    receivable: Long?,
    filterState: MutableState<String>,
    searchState: MutableState<String>,
    onOpen: (LedgerActivity) -> Unit
) {
    item {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val title = "장부 전체"
            val monthSwitcher: @Composable () -> Unit = {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A 999dp corner radius is clamped to half the button size, so the 56dp
                    // buttons render as circles.
                    OutlinedButton(
                        onClick = { setAllLedgerMonth(monthState, allLedgerMonth(monthState).minusMonths(1)) },
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(999.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("‹") }
                    Text("${allLedgerMonth(monthState).year}년 ${allLedgerMonth(monthState).monthValue}월", style = figmaText(26, 36, FontWeight.Bold))
                    OutlinedButton(
                        onClick = { setAllLedgerMonth(monthState, allLedgerMonth(monthState).plusMonths(1)) },
                        modifier = Modifier.size(56.dp),
                        shape = RoundedCornerShape(999.dp),
                        contentPadding = PaddingValues(0.dp)
                    ) { Text("›") }
                }
            }
            // Below 650dp the title and month switcher stack vertically instead of sharing one
            // row.
            if (maxWidth >= 650.dp) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(title, style = figmaText(32, 40, FontWeight.Bold))
                    monthSwitcher()
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    Text(title, style = figmaText(32, 40, FontWeight.Bold))
                    monthSwitcher()
                }
            }
        }
    }
    item {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF0B2A73), shadowElevation = 8.dp) {
            // maxWidth here is measured inside the 48dp side padding. The 720dp breakpoint
            // therefore needs a card at least 816dp wide.
            BoxWithConstraints(Modifier.padding(48.dp, 26.dp)) {
                val heroSummary: @Composable (Modifier) -> Unit = { m ->
                    allLedgerHeroFacts(income, expense, heroEntries, monthState, m)
                }
                val heroFacts: @Composable () -> Unit = {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The three facts wrap onto new lines in FlowRow instead of clipping on
                        // narrow cards.
                        LedgerHeroFact("판 돈", income)
                        LedgerHeroFact("쓴 돈", expense)
                        LedgerHeroFact("현재 받을 외상", receivable)
                    }
                }
                if (maxWidth >= 720.dp) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(32.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // weight(1f) gives the summary whatever width the facts row leaves over.
                        heroSummary(Modifier.weight(1f))
                        heroFacts()
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(24.dp), horizontalAlignment = Alignment.Start) {
                        heroSummary(Modifier.fillMaxWidth())
                        heroFacts()
                    }
                }
            }
        }
    }
    item {
        BoxWithConstraints {
            val filterChips: @Composable () -> Unit = {
                val filters = listOf("전체", "판 돈", "쓴 돈", "외상")
                Surface(shape = RoundedCornerShape(999.dp), color = Color(0xFFE9EAEE)) {
                    FlowRow(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        filters.forEach { label ->
                            val selected = allLedgerFilter(filterState) == label
                            Surface(onClick = { selectFilter(label, filterState) }, shape = RoundedCornerShape(999.dp), color = if (selected) MaterialTheme.colorScheme.surface else Color.Transparent, shadowElevation = if (selected) 3.dp else 0.dp) {
                                Text(label)
                            }
                        }
                    }
                }
            }
            val searchField: @Composable (Modifier) -> Unit = { m ->
                OutlinedTextField(
                    value = allLedgerSearch(searchState),
                    onValueChange = { setAllLedgerSearch(searchState, it) },
                    modifier = m.heightIn(min = 64.dp),
                    textStyle = figmaText(22, 32),
                    placeholder = { Text("거래 검색") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp)
                )
            }
            // Wide layouts give the search field a fixed 460dp. Narrower ones stack it under the
            // chips at full width.
            if (maxWidth >= 850.dp) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    filterChips()
                    searchField(Modifier.width(460.dp))
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                    filterChips()
                    searchField(Modifier.fillMaxWidth())
                }
            }
        }
    }
    // This is only a message. Grouping below still runs, and an empty list yields no day headers.
    if (ledgers.isEmpty()) {
        item { Text("이번 달 기록이 없어요") }
    }
    // groupBy keeps keys in the order each day first appears in ledgers, so day sections and the
    // rows inside them follow the order of the incoming list.
    val grouped = ledgers.groupBy { it.businessDate }
    grouped.forEach { (day, items) ->
        val daySum = ledgerDaySummary(items, allLedgerFilter(filterState) == "외상")
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp, 24.dp, 4.dp, 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("${overviewDate(day)} · ${items.size}건", Modifier.weight(1f), color = textMuted, style = figmaText(20, 30, FontWeight.Black))
                Text(
                    text = daySum?.let {
                        val prefix = if (allLedgerFilter(filterState) == "외상") "외상 증감" else "이날 합계"
                        "$prefix ${if (it > 0) "+ " else ""}${readableWon(it)}"
                    } ?: "이날 합계 금액 확인 필요",
                    color = if (daySum != null && daySum < 0) expenseRed else brandBlue,
                    style = figmaText(20, 30, FontWeight.Bold),
                    textAlign = TextAlign.End
                )
            }
        }
        // Keys must be unique across the whole lazy list, not just within one day. A repeated id
        // makes the lazy list throw.
        items(items, key = { it.id }) { item -> LedgerActivityRow(item, onClick = { onOpen(item) }) }
    }
    item {
        // The label and action both step back one month, the same as the "‹" button. From month 1
        // the label reads "12월".
        FigmaPill(
            "${allLedgerMonth(monthState).minusMonths(1).monthValue}월 기록 더 보기",
            { setAllLedgerMonth(monthState, allLedgerMonth(monthState).minusMonths(1)) },
            Modifier.fillMaxWidth()
        )
    }
}
