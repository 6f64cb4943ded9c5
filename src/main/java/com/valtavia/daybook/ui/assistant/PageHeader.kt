package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

/** A page's title, as wide as the page's cards (at most 1000dp). */
@Composable
internal fun PageHeader(title: String) {
    Text(
        title,
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxWidth(),
        color = textStrong,
        style = figmaText(32, 40, FontWeight.Bold),
    )
}
