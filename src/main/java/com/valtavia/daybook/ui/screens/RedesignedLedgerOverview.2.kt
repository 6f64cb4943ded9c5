package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong
import java.math.BigInteger
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun RedesignedHomeScreenMetrics(
    summary: LedgerSummary,
    onShowPage: (Page) -> Unit,
    monthToDateExpense: MonthToDateExpenseSummary,
    balances: State<List<CustomerBalance>>,
    modifier: Modifier
) {
    // Only customers with a balance above zero count toward the caption.
    OverviewMetric(
        label = "받아야 할 외상",
        amount = summary.receivable,
        accent = textStrong,
        modifier = modifier,
        caption = "거래처 ${balances.value.count { it.balance > 0 }}곳 · 눌러서 보기",
        onClick = { onShowPage(Page.CREDIT) },
        iconRes = R.drawable.figma_home_receivable
    )
    OverviewMetric(
        label = "이번 달 쓴 돈",
        amount = monthToDateExpense.total,
        accent = expenseRed,
        modifier = modifier,
        caption = "증빙 확인 필요 ${monthToDateExpense.unreviewedCount}건",
        onClick = { onShowPage(Page.EXPENSES) },
        iconRes = R.drawable.figma_home_expense
    )
}

private fun RedesignedHomeScreenSheetAction(
    activity: MutableState<LedgerActivity>,
    onActionRequest: (SheetAction) -> Unit,
    action: SheetAction
) {
    // The activity is cleared before the action request fires.
    RedesignedHomeScreenSetActivity(activity, null)
    onActionRequest(action)
}

@Composable
private fun CompactSevenDaySalesChart(
    documents: List<DocumentEntity>,
    modifier: Modifier = Modifier
) {
    val today = currentBusinessDate()
    // Seven dates from six days ago up to today, oldest first, so today is the rightmost bar.
    val days = (0..6).map { today.minusDays((6 - it).toLong()) }
    // Documents match on businessDate compared with LocalDate.toString(), so they must store ISO
    // yyyy-MM-dd text.
    val byDate = days
        .map { day -> day to documents.filter { it.businessDate == day.toString() }.checkedNetSales() }
    // Only positive days set the scale. The 1L fallback keeps the divisor non-zero when no day has
    // positive sales, so every bar then sits at the 6 dp floor.
    val maxAmount = byDate
        .mapNotNull { it.second }
        .filter { it > 0 }
        .maxOrNull()
        ?: 1L

    Row(
        modifier = modifier
            .height(120.dp)
            .semantics { contentDescription = "최근 7일 매출" },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // A null or negative amount draws as 0. Integer division truncates: with a best day of
        // 200000 and 50000 here, 50000*78/200000 = 19, so the bar is 25 dp. The quotient never
        // exceeds 78, so toInt cannot overflow.
        byDate.forEach { (day, amount) ->
            // Bars run from 6 dp up to 84 dp, scaled against the best day; BigInteger avoids overflow.
            val barHeight = (BigInteger.valueOf(amount?.coerceAtLeast(0L) ?: 0L)
                .multiply(BigInteger.valueOf(78L))
                .divide(BigInteger.valueOf(maxAmount))).toInt() + 6
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight.dp),
                    shape = RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                    color = if (day == today) Color.White else Color.White.copy(alpha = 0.35f)
                ) {}
                Spacer(Modifier.height(8.dp))
                // The "E" pattern with Locale.KOREAN gives the short Korean weekday name.
                Text(
                    day.format(DateTimeFormatter.ofPattern("E", Locale.KOREAN)),
                    color = Color(0xFFD6DFF7),
                    style = figmaText(18, 22, if (day == today) FontWeight.Bold else FontWeight.Normal)
                )
            }
        }
    }
}
