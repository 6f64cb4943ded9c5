package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.ui.assistant.AssistantChatMessageBubble
import com.valtavia.daybook.ui.components.AssistantMarkdown
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

private fun assistantFactTableDisplayValue(
    card: AssistantCard,
    index: Int,
    value: String,
    row: List<String>,
): String {
    // Only the second cell (index 1) is treated as money. This happens when the card's unit is KRW
    // or the row's third cell says KRW. For example, ["부가세", "120000", "KRW"] formats 120000 as
    // won.
    return if (index == 1 && (card.unit == "KRW" || row.getOrNull(2) == "KRW")) {
        assistantKrw(value)
    } else {
        value
    }
}

private fun assistantFactTableFieldLabel(
    card: AssistantCard,
    index: Int,
    row: List<String>,
): String {
    // Labels from card.columns always take priority. The 항목/값/단위 fallback applies only to
    // three-cell rows. Any other row gets 1-based labels, so index 3 becomes "값 4".
    return card.columns.getOrNull(index) ?: when {
        row.size == 3 && index == 0 -> "항목"
        row.size == 3 && index == 1 -> "값"
        row.size == 3 && index == 2 -> "단위"
        else -> "값 ${index + 1}"
    }
}

private fun assistantFactTableVisibleFields(
    card: AssistantCard,
    row: List<String>,
): List<Pair<String, String>> {
    // Drops a unit cell reading "KRW" only when its label is 단위, unit or Unit, because the amount
    // beside it already carries won formatting. Units other than KRW stay visible.
    return row.mapIndexed { index, value ->
        assistantFactTableFieldLabel(card, index, row) to
            assistantFactTableDisplayValue(card, index, value, row)
    }.filterNot { (label, value) -> value == "KRW" && label in setOf("단위", "unit", "Unit") }
}

/**
 * Unknown providers get a notice instead of an empty label.
 */
private fun assistantProviderLabel(provider: String): String = when (provider) {
    "TALKDOCU" -> "톡도큐 문서 답변"
    "DETERMINISTIC" -> "장부 조회"
    else -> "답변 출처 확인 필요"
}

/**
 * A value that assistantMoneyValue cannot parse shows a check-needed notice instead of the raw
 * text.
 */
private fun assistantKrw(
    value: String,
): String = assistantMoneyValue(value)?.let(::won) ?: "금액 확인 필요"

private fun assistantStreamPhaseLabel(phase: String): String = when (phase) {
    "searching" -> "연결 문서에서 근거를 찾고 있습니다…"
    "answering" -> "답변을 작성하고 있습니다…"
    else -> "답변을 준비하고 있습니다…"
}

@Composable
@Suppress("FunctionName")
fun AssistantBubble(
    user: Boolean,
    text: String,
    error: Boolean = false,
) {
    AssistantChatMessageBubble(user = user, text = text, error = error)
}

@Composable
private fun AssistantMarkdownBubble(
    markdown: String,
    sources: List<AssistantSource>,
    onOpenUrl: (String) -> Unit,
    onOpenCitations: (List<Int>) -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The Row places this bubble at the start, and the smaller bottom-start corner sits on
        // that side.
        Surface(
            modifier = Modifier.widthIn(max = 936.dp),
            shape = RoundedCornerShape(
                topStart = 22.dp,
                topEnd = 22.dp,
                bottomEnd = 22.dp,
                bottomStart = 6.dp,
            ),
            color = Color.White,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, Color(0xFFDCDBD5)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "도우미",
                    color = textMuted,
                    style = figmaText(18, 26),
                )
                ProvideTextStyle(figmaText(24, 36)) {
                    AssistantMarkdown(
                        markdown = markdown,
                        modifier = Modifier.fillMaxWidth(),
                        onOpenUrl = onOpenUrl,
                        sources = sources,
                        onOpenCitations = onOpenCitations,
                    )
                }
                // The footer renders below the markdown inside the same padded column. It defaults
                // to nothing.
                footer()
            }
        }
    }
}
