package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

// Slot that renders nothing.
internal val voiceConversationEmptySlot: @Composable () -> Unit = {}

// Title and subtitle shown as the first list item.
internal val voiceConversationIntro: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp)) {
        // Literal Korean text rather than string resources, so this title and the subtitle below
        // stay the same whatever the device language.
        Text("음성 대화", style = figmaText(32, 40, FontWeight.Bold), color = textStrong)
        // Smaller style and the muted colour set the subtitle apart from the bold title above it.
        Text("말하면 글로 적어 드리고, 답도 읽어 드려요", style = figmaText(20, 30), color = textMuted)
    }
}

// Label of the conversation history button.
internal val voiceConversationHistoryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("대화 기록", style = figmaText(20, 30, FontWeight.Medium))
}
