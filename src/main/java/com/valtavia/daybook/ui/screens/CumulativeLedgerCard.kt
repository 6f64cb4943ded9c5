/*
 * Draws a ledger card of cumulative totals: a large year-to-date amount with a caller-supplied
 * detail line, then three smaller facts for this month, last month and today. CumulativeLedgerCard
 * turns the CumulativeLedgerSummary into CumulativeFact values. It measures their text to decide
 * whether the three fit side by side or must stack, and hands each fact to CumulativeFactRow,
 * which makes the same choice for its own label and amount. The sales flag changes only the card's
 * test tag and heading wording. cumulativeSalesDetail builds a Korean detail sentence from the
 * same summary, covering the year-to-date range and today's change against yesterday.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.figmaText

/**
 * Card background; all text drawn on it is either white or CumulativeMuted.
 */
private val CumulativeBlue = Color(0xFF0B2A73)
private val CumulativeMuted = Color(0xFFD6DFF7)

/**
 * The sales flag picks the outer test tag and the heading wording; detail is shown as given under
 * the year total.
 */
@Composable
internal fun CumulativeLedgerCard(
    summary: CumulativeLedgerSummary,
    sales: Boolean,
    detail: String
) {
    // Only the month number of this date is shown, so the day clamping minusMonths does (March 31
    // becomes the last day of February) has no effect; January yields December.
    val previousDate = summary.throughDate.minusMonths(1)
    // The list order is the display order in both layouts, and widths below is indexed in step
    // with it. A today count of zero replaces the amount with a placeholder and marks the fact
    // empty, which later selects a smaller font and the muted colour; the two month facts are
    // never empty.
    val facts = listOf(
        CumulativeFact(
            label = "이번 달",
            date = "${summary.throughDate.monthValue}월",
            amount = overviewMoney(summary.monthToDate),
            tag = "cumulative-month-total",
            empty = false
        ),
        CumulativeFact(
            label = "지난 달",
            date = "${previousDate.monthValue}월",
            amount = overviewMoney(summary.previousMonth),
            tag = "cumulative-previous-month-total",
            empty = false
        ),
        CumulativeFact(
            label = "오늘",
            date = "${summary.throughDate.monthValue}월 ${summary.throughDate.dayOfMonth}일",
            amount = if (summary.todayCount == 0) "아직 없음" else overviewMoney(summary.todayTotal),
            tag = "cumulative-today-total",
            empty = summary.todayCount == 0
        )
    )

    // Only this outer tag tells the sales and expenses cards apart; the inner tags are the same in
    // both.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(if (sales) "cumulative-sales-card" else "cumulative-expenses-card"),
        shape = RoundedCornerShape(20.dp),
        color = CumulativeBlue,
        shadowElevation = 12.dp
    ) {
        // The two translucent pills are decoration drawn before the content, so they sit behind
        // it; their offsets push them partly past the card's top-right edge.
        BoxWithConstraints {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-36).dp, y = (-30).dp)
                    .size(width = 260.dp, height = 64.dp)
                    .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(999.dp))
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 36.dp, y = 60.dp)
                    .size(width = 220.dp, height = 64.dp)
                    .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(999.dp))
            )

            // Horizontal padding doubles from 24dp to 48dp once the card is at least 600dp wide.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = if (maxWidth >= 600.dp) 48.dp else 24.dp,
                        vertical = 32.dp
                    ),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color.White.copy(alpha = 0.16f)
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .background(Color(0xFF7EE787), CircleShape)
                            )
                            Text(
                                "실시간",
                                color = Color.White,
                                style = figmaText(20, 24, FontWeight.Medium)
                            )
                        }
                    }
                    // A zero-height child still takes part in spacedBy, so this adds a second 8dp
                    // gap, giving 16dp between the badge and the heading.
                    Spacer(Modifier.height(0.dp))
                    Text(
                        if (sales) "오늘까지 판 돈" else "오늘까지 쓴 돈",
                        color = CumulativeMuted,
                        style = figmaText(22, 32, FontWeight.Medium)
                    )
                    Text(
                        overviewMoney(summary.yearToDate),
                        modifier = Modifier.testTag("cumulative-year-total"),
                        color = Color.White,
                        letterSpacing = (-0.5).sp,
                        style = figmaText(56, 64, FontWeight.Bold)
                    )
                    Text(
                        detail,
                        modifier = Modifier.padding(top = 8.dp),
                        color = CumulativeMuted,
                        style = figmaText(20, 30)
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                    HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
                    // Its own constraints give the real width the facts receive after the card's
                    // padding, which the one-row test below compares against.
                    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                        val textMeasurer = rememberTextMeasurer()
                        val density = LocalDensity.current

                        val labelStyle = figmaText(20, 28, FontWeight.Bold)
                        val amountStyle = figmaText(40, 48, FontWeight.Black)
                        val dateStyle = figmaText(17, 24, FontWeight.Medium)

                        // Width each fact needs: the wider of label and date, plus its amount, plus a gap.
                        val widths = facts.map { fact ->
                            val labelWidth = textMeasurer.measure(fact.label, labelStyle).size.width
                            val dateWidth = textMeasurer.measure(fact.date, dateStyle).size.width
                            // Empty facts are measured at the 28sp size CumulativeFactRow draws
                            // them at.
                            val factAmountStyle = if (fact.empty) {
                                figmaText(28, 48, FontWeight.Bold)
                            } else {
                                amountStyle
                            }
                            val amountWidth = textMeasurer.measure(fact.amount, factAmountStyle).size.width
                            // TextMeasurer reports pixels, so the sum is converted to dp through
                            // density before the 18dp gap is added; the gap also keeps every width
                            // above zero, which Modifier.weight needs.
                            with(density) { (maxOf(labelWidth, dateWidth) + amountWidth).toDp() } + 18.dp
                        }

                        // 98dp is held back before comparing; the row below spends 96dp on the
                        // four 24dp gaps around its two dividers, plus the dividers' own width.
                        val availableContentWidth = maxWidth - 72.dp - 26.dp
                        // Example: facts needing 180, 170 and 150dp total 500dp; in a 560dp box
                        // only 462dp is available, so the facts stack.
                        val oneRow = widths.sumOf { it.value.toDouble() }.dp <= availableContentWidth

                        if (oneRow) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(24.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                facts.forEachIndexed { index, fact ->
                                    if (index > 0) {
                                        VerticalDivider(
                                            modifier = Modifier.height(56.dp),
                                            color = Color.White.copy(alpha = 0.18f)
                                        )
                                    }
                                    // Weights equal to the measured widths share the row in that
                                    // ratio, for example 180:170:150.
                                    CumulativeFactRow(fact = fact, modifier = Modifier.weight(widths[index].value))
                                }
                            }
                        } else {
                            // Stacked facts each get the full width, and CumulativeFactRow may
                            // still put label and amount side by side.
                            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                facts.forEachIndexed { index, fact ->
                                    if (index > 0) {
                                        HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
                                    }
                                    CumulativeFactRow(fact = fact, modifier = Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one fact within the width the parent gives: label and date at the start with the amount
 * at the end, or the amount under the label when both don't fit.
 */
@Composable
private fun CumulativeFactRow(
    fact: CumulativeFact,
    modifier: Modifier
) {
    BoxWithConstraints(modifier = modifier) {
        val labelStyle = figmaText(20, 28, FontWeight.Bold)
        // Both sizes share the 48sp line height, so empty and filled amounts take the same text
        // height.
        val amountStyle = figmaText(if (fact.empty) 28 else 40, 48, FontWeight.Bold)

        val oneRow = run {
            val measurer = rememberTextMeasurer()
            val labelWidth = measurer.measure(text = fact.label, style = labelStyle).size.width
            val amountWidth = measurer.measure(text = fact.amount, style = amountStyle).size.width
            val density = LocalDensity.current
            // Only the label is measured here, not the date beneath it. Example: a 60dp label and
            // a 150dp amount need 226dp with the 16dp gap, so a 240dp box keeps one row and a
            // 200dp box stacks.
            with(density) { (labelWidth + amountWidth).toDp() } + 16.dp <= maxWidth
        }

        // Held as lambdas so the same content can be placed by either the Row or the Column
        // branch.
        val labelBlock: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(0.5.dp)) {
                Text(fact.label, color = Color.White, style = labelStyle)
                Text(
                    fact.date,
                    color = CumulativeMuted,
                    style = figmaText(17, 24, FontWeight.Medium)
                )
            }
        }

        // The fact's tag sits on this text, so tests find the shown amount or the placeholder.
        val amountBlock: @Composable () -> Unit = {
            Text(
                fact.amount,
                modifier = Modifier.testTag(fact.tag),
                color = if (fact.empty) CumulativeMuted else Color.White,
                style = amountStyle,
                letterSpacing = (-0.5).sp
            )
        }

        if (oneRow) {
            // SpaceBetween pins the label block to the start and the amount to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                labelBlock()
                amountBlock()
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                labelBlock()
                amountBlock()
            }
        }
    }
}

/**
 * Returns the range from January 1 to throughDate, followed by one status clause chosen by the
 * checks in order.
 */
internal fun cumulativeSalesDetail(summary: CumulativeLedgerSummary): String {
    val rangeText = "1월 1일 ~ ${summary.throughDate.monthValue}월 ${summary.throughDate.dayOfMonth}일"
    return when {
        // A day with no records is checked first, so the null and zero cases below apply only when
        // today has records.
        summary.todayCount == 0 -> "$rangeText · 오늘 판매 기록은 아직 없어요"
        // A null change gets its own message before the zero test, which also lets the else branch
        // use the value as non-null.
        summary.changeFromYesterday == null -> "$rangeText · 전일 비교 금액 확인 필요"
        summary.changeFromYesterday == 0L -> "$rangeText · 오늘 판 돈은 어제와 같아요"
        else -> {
            // If the formatted amount starts with the '−' character, that character is stripped,
            // leaving the sign to the direction word; a negative change therefore reads as a plain
            // amount followed by 줄었어요.
            val amount = readableWon(summary.changeFromYesterday).removePrefix("−")
            val direction = if (summary.changeFromYesterday > 0) "늘었어요" else "줄었어요"
            "$rangeText · 오늘은 어제보다 $amount $direction"
        }
    }
}
