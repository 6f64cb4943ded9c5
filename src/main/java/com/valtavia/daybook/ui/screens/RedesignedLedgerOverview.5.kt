package com.valtavia.daybook.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.figmaPagePadding
import java.time.YearMonth

// Lists the activities of the selected month, filtered by type and search text,
// together with the month's sale and expense totals.
@Composable
fun AllLedgerScreen(
    activities: List<LedgerActivity>,
    receivable: Long?,
    onBack: () -> Unit,
    onDetail: (LedgerActivity) -> Unit,
) {
    val selectedMonth = remember { mutableStateOf(YearMonth.from(currentBusinessDate())) }
    val typeFilter = remember { mutableStateOf("전체") }
    val searchText = remember { mutableStateOf("") }
    // Matches on the ISO "yyyy-MM" text of the month, so businessDate must be an ISO date string
    // beginning with year and month.
    val monthActivities = activities.filter { it.businessDate.startsWith(selectedMonth.value.toString()) }
    // Reversals subtract their amount, and every other type adds zero. For example, SALE 5000 plus
    // SALE_REVERSAL 2000 gives 3000.
    val saleTotal = monthActivities.map { activity ->
        when (activity.type) {
            "SALE" -> activity.amount
            "SALE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }.checkedMoneySum()
    val expenseTotal = monthActivities.map { activity ->
        when (activity.type) {
            "EXPENSE" -> activity.amount
            "EXPENSE_REVERSAL" -> -activity.amount
            else -> 0L
        }
    }.checkedMoneySum()
    // Any filter value other than the three named ones falls through to the receivable types. A
    // blank search keeps every row, and a null customerName never matches.
    val filtered = monthActivities.filter { activity ->
        when (typeFilter.value) {
            "전체" -> true
            "판 돈" -> activity.type in setOf("SALE", "SALE_REVERSAL")
            "쓴 돈" -> activity.type in setOf("EXPENSE", "EXPENSE_REVERSAL")
            else -> activity.type in setOf(
                "OPENING_RECEIVABLE",
                "OPENING_REVERSAL",
                "RECEIVABLE_COLLECTION",
                "COLLECTION_REVERSAL"
            )
        } && (searchText.value.isBlank() || activity.memo.contains(searchText.value, ignoreCase = true) || activity.customerName?.contains(searchText.value, ignoreCase = true) == true)
    }
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // The totals come from monthActivities, so the type filter and search text never change
        // them.
        ledgerListContent(filtered, selectedMonth, saleTotal, expenseTotal, monthActivities, receivable, typeFilter, searchText, onDetail, this)
    }
}
