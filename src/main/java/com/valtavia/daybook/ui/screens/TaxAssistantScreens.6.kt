package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.figmaText

/**
 * Card fill and value text colours, used only in this file.
 */
private val TaxDesignAmber = Color(0xFFFFF4E5)
private val TaxDesignAmberText = Color(0xFF7A4100)

@Composable
private fun TaxReviewCard(
    label: String,
    value: String,
    supporting: String,
    onReview: () -> Unit,
) {
    // Passing onClick to Surface makes the entire card the tap target for onReview.
    Surface(
        onClick = onReview,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = TaxDesignAmber,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .padding(32.dp),
        ) {
            Text(
                text = label,
                style = figmaText(22, 32, FontWeight.Medium),
                color = textMuted,
            )
            Text(
                text = value,
                modifier = Modifier.padding(top = 4.dp),
                style = figmaText(40, 48, FontWeight.Bold),
                color = TaxDesignAmberText,
            )
            // A fixed hint is added after the supporting text, so callers pass only the detail,
            // never the hint.
            Text(
                text = "$supporting · 눌러서 확인",
                modifier = Modifier.padding(top = 6.dp),
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
    }
}

@Composable
private fun TaxResultCard(content: @Composable ColumnScope.() -> Unit) {
    // White surface with a light shadow. Callers supply only the column content, which gets 32dp
    // padding.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
        ) {
            content()
        }
    }
}

@Composable
private fun TaxGrounds(
    ruleset: String,
    sources: List<String>,
    limitations: List<String>,
    dataAsOf: String,
) {
    val uriHandler = LocalUriHandler.current
    // Collapse the source list again whenever the ruleset or data date changes.
    var expanded by remember(ruleset, dataAsOf) { mutableStateOf(false) }
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "판단 근거",
            style = figmaText(20, 28, FontWeight.Bold),
        )
        Text(
            text = ruleset,
            modifier = Modifier.padding(top = 4.dp),
            style = figmaText(18, 26),
            color = textMuted,
        )
        Text(
            text = dataAsOf,
            style = figmaText(18, 26),
            color = textMuted,
        )
        // One bulleted line per limitation. An empty list adds no lines.
        limitations.forEach { limitation ->
            Text(
                text = "· $limitation",
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
        // The whole row toggles the list, not just the text on the right. That text then reads 접기
        // when open and 펼치기 when closed.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "근거 자료",
                style = figmaText(20, 28, FontWeight.Bold),
            )
            Text(
                text = if (expanded) "접기" else "펼치기",
                style = figmaText(18, 26, FontWeight.Bold),
            )
        }
        if (expanded) {
            // Sources are shown only while expanded. Each one is passed as-is to openUri, and
            // runCatching swallows the error if it can't be opened, so a bad link does nothing
            // instead of crashing the screen.
            sources.forEach { source ->
                Text(
                    text = source,
                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(source) } },
                    style = figmaText(18, 26),
                    color = textMuted,
                )
            }
        }
    }
}
