package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.textMuted

@Composable
fun AssistantRichCard(
    card: AssistantCard,
    modifier: Modifier = Modifier,
    navigate: (Page) -> Unit,
) = AppCard(modifier) {
    card.title?.let { Text(it, fontWeight = FontWeight.Bold) }
    // Any other card type shows only the title.
    when (card.type) {
        "navigation" -> {
            Text("관련 화면에서 세부 내용을 확인하세요.", modifier = Modifier.padding(top = 6.dp), color = textMuted)
            suggestedPage(card.screen.orEmpty())?.let { page ->
                Button(
                    onClick = { navigate(page) },
                    modifier = Modifier.padding(top = 8.dp).heightIn(min = 48.dp),
                ) { Text("${page.label} 열기") }
            }
        }
        "fact_table" -> AssistantFactTable(card)
        "series_chart" -> {
            val barColor = brandBlue
            val label = when (card.unit) {
                "KRW" -> "기간별 금액"
                "COUNT" -> "기간별 건수"
                else -> "기간별 값"
            }
            Text(label, modifier = Modifier.padding(top = 6.dp), color = textMuted, fontSize = 12.displaySp)

            val values = card.values.map { it.toLongOrNull() }
            // Bars are drawn only when every value parses to a non-negative number.
            if (values.all { it != null && it >= 0 }) {
                // Falls back to 1 when the list is empty or every value is zero, so the division
                // below never divides by zero.
                val max = values.filterNotNull().maxOrNull()?.takeIf { it > 0 }?.toFloat() ?: 1f
                Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp)) {
                    // The width is split into two units per value: a one-unit gap, then a one-unit
                    // bar. With 4 values, bar i starts at unitWidth × (1 + 2i), and the last bar
                    // ends at the right edge.
                    val unitWidth = size.width / (values.size.coerceAtLeast(1) * 2f)
                    values.filterNotNull().forEachIndexed { i, value ->
                        val heightRatio = value / max
                        // A zero value still draws a 2-pixel bar so its slot stays visible.
                        val barHeight = (size.height * heightRatio).coerceAtLeast(2f)
                        drawRoundRect(
                            barColor,
                            topLeft = Offset(unitWidth + i * unitWidth * 2, size.height - barHeight),
                            size = Size(unitWidth, barHeight),
                        )
                    }
                }
            } else {
                Text("음수 또는 확인 불가 값은 표로 표시합니다.", color = textMuted, fontSize = 12.displaySp)
            }
            // The rows are shown whether or not the bars were drawn. zip stops at the shorter of
            // labels and values.
            card.labels.zip(card.values).forEach { (axis, value) ->
                val display = if (card.unit == "KRW") assistantKrw(value) else value
                AssistantSeriesValueRow(axis, display)
            }
        }
    }
}
