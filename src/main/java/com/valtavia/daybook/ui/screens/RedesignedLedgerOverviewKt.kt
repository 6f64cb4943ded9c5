package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText

// Builds the scrollable home-screen items: summary card, metrics row, action row,
// recent records header and the activity rows.
private fun LazyListScope.buildHomeItems(
    activities: List<LedgerActivity>,
    summary: LedgerSummary,
    sevenDayDocuments: List<DocumentEntity>,
    onSheet: (SheetAction) -> Unit,
    monthSummary: MonthToDateExpenseSummary,
    expenseRequiresPrevious: State<Boolean>,
    onAction: (SheetAction) -> Unit,
    actionsEnabled: Boolean,
    extraNavigation: ExtraScreenNavigation,
    showRecords: MutableState<Boolean>,
    categoryLabels: Map<String, String>,
    deleteTarget: MutableState<LedgerActivity?>,
) {
    item { OverviewHeader() }
    item {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF0B2A73),
            shadowElevation = 8.dp,
        ) {
            // The clip keeps the offset decorative pills inside the rounded card. The first pill
            // is shifted 60dp past the right edge, so without the clip it would draw outside the
            // corners.
            Box(modifier = Modifier.clip(RoundedCornerShape(20.dp))) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 60.dp, y = 0.dp)
                        .size(width = 220.dp, height = 64.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.1f)),
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 0.dp, y = 90.dp)
                        .size(width = 180.dp, height = 64.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.1f)),
                )
                // The padding is applied before the constraints are measured, so maxWidth leaves
                // out 96dp. For example, a 776dp card gives 680dp here and uses the wide layout.
                BoxWithConstraints(modifier = Modifier.padding(horizontal = 48.dp, vertical = 26.dp)) {
                    val totalWidth = maxWidth
                    val wideSummary = totalWidth >= 680.dp
                    val salesContent = @Composable { sectionModifier: Modifier ->
                        Column(
                            modifier = sectionModifier,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The 8dp bottom padding adds to the column's 8dp spacing, which
                            // leaves a 16dp gap under the badge.
                            Surface(modifier = Modifier.padding(bottom = 8.dp), shape = RoundedCornerShape(999.dp), color = Color.White.copy(alpha = 0.16f)) { SalesBadgeContent() }
                            Text(modifier = Modifier, text = "오늘 판 돈", color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
                            Text(modifier = Modifier, text = overviewMoney(summary.sales), color = Color.White, letterSpacing = (-0.5).sp, style = figmaText(56, 64, FontWeight.Bold))
                            // This matches dates by their text form, so businessDate must use the
                            // same format that toString produces for the date value. Yesterday is
                            // worked out again from the current business date on every
                            // recomposition.
                            val yesterdayDocuments = sevenDayDocuments.filter { it.businessDate == currentBusinessDate().minusDays(1).toString() }
                            val referenceSales = yesterdayDocuments.checkedNetSales()
                            // Long.MIN_VALUE cannot be negated, so it is treated as no difference to show.
                            val salesDifference = summary.sales.checkedMoneyDifference(referenceSales)?.takeIf { it != Long.MIN_VALUE }
                            // When no difference can be computed, the comparison line is left out
                            // instead of showing a zero.
                            if (salesDifference != null) {
                                val differenceText = when {
                                    salesDifference > 0L -> "어제보다 ${readableWon(salesDifference)} 늘었어요"
                                    // This negation cannot overflow because Long.MIN_VALUE has
                                    // already been excluded above.
                                    salesDifference < 0L -> "어제보다 ${readableWon(-salesDifference)} 줄었어요"
                                    else -> "어제와 같아요"
                                }
                                // With the column spacing, this gives a 16dp gap above the
                                // comparison line.
                                Text(modifier = Modifier.padding(top = 8.dp), text = differenceText, color = Color(0xFFD6DFF7), style = figmaText(20, 30))
                            }
                        }
                    }
                    if (wideSummary) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // The sales block takes whatever width is left after the fixed 256dp
                            // chart and the 32dp gap.
                            salesContent(Modifier.weight(1f))
                            CompactSevenDaySalesChart(sevenDayDocuments, modifier = Modifier.width(256.dp))
                        }
                    } else {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            salesContent(Modifier.fillMaxWidth())
                            CompactSevenDaySalesChart(sevenDayDocuments, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
    item {
        AdaptiveRow(spacing = 16.dp) { metricModifier ->
            buildAdaptiveRow(summary, onSheet, monthSummary, expenseRequiresPrevious, metricModifier)
        }
    }
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying remember on onAction keeps the same click lambda across recompositions and
            // only replaces it when onAction changes.
            Button(modifier = Modifier.weight(1f).heightIn(min = 80.dp), onClick = remember(onAction) { { onAction(SheetAction.Sale) } }, enabled = actionsEnabled, shape = RoundedCornerShape(999.dp)) {
                SellButtonContent()
            }
            FilledIconButton(
                modifier = Modifier.size(80.dp),
                onClick = extraNavigation.onVoice,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = brandBlue),
            ) {
                VoiceIconContent()
            }
        }
    }
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(modifier = Modifier.weight(1f), text = "최근 장부 기록", style = figmaText(26, 34, FontWeight.Bold))
            TextButton(
                onClick = remember { { showRecords.value = true } },
                contentPadding = PaddingValues(start = 32.dp, top = 10.dp, end = 0.dp, bottom = 10.dp),
            ) {
                RecordsButtonContent()
            }
        }
    }
    // An empty list adds no rows below, so this placeholder is the only content under the header.
    if (activities.isEmpty()) {
        item { EmptyActivityItem() }
    }
    // Only the first eight activities are shown, in the order they are given; the full list opens
    // from the records button.
    val recentPreviewActivities = activities.take(8)
    // Item keys must be unique within the list, so two activities with the same id would make the
    // lazy list fail.
    items(items = recentPreviewActivities, key = { it.id }) { activity ->
        ActivityItem(activity = activity, categoryLabels = categoryLabels, onLongPress = remember(deleteTarget) { { deleteTarget.value = activity } })
    }
}
