/*
 * Holds the fixed composable lambdas that the assistant chat screen draws: its header, the history
 * and new-chat labels, the photo, mic and send icons, and two action-button contents. Each lambda
 * is created once as a property of a singleton object, so every recomposition receives the same
 * instance. The lambdas with a RowScope receiver can only be invoked inside a Row-like scope, such
 * as Material button content slots.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.ui.theme.figmaText

internal object ComposableSingletonsAssistantChatDesign {
    /**
     * Color.Unspecified turns off tinting, so the drawable keeps its own colors instead of taking
     * the surrounding content color. The null contentDescription makes accessibility services
     * treat the icon as decorative.
     */
    val chatHeaderIcon: @Composable (() -> Unit) = { Box(contentAlignment = Alignment.Center) { Icon(painter = painterResource(R.drawable.figma_chat_header), contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.Unspecified) } }

    /**
     * The 56×64 tile wraps the header icon from chatHeaderIcon; the 16dp spacer separates it from the
     * two-line title column.
     */
    val chatHeader: @Composable (() -> Unit) = { Row(verticalAlignment = Alignment.CenterVertically) { Surface(modifier = Modifier.size(56.dp, 64.dp), shape = RoundedCornerShape(14.dp), color = AssistantChatPaleBlue, content = {
        chatHeaderIcon()
    }); Spacer(modifier = Modifier.width(16.dp)); Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(text = "AI 장사 도우미", color = AssistantChatInk, style = figmaText(32, 40, FontWeight.Bold)); Text(text = "장부를 보고 바로 답해요", color = AssistantChatMuted, style = figmaText(20, 30)) } } }

    /**
     * The style is set here and no color is given, so the text takes the content color supplied by
     * whatever slot invokes it.
     */
    val chatHistoryLabel: @Composable (RowScope.() -> Unit) = { Text(text = "대화 기록", style = figmaText(20, 32, FontWeight.Medium)) }

    val newChatLabel: @Composable (RowScope.() -> Unit) = { Text(text = "새 대화", style = figmaText(22, 32, FontWeight.Medium)) }

    /**
     * Unlike the drawable-based icons, this built-in Material vector is tinted with
     * AssistantChatBlue and keeps its default size.
     */
    val addPhotoIcon: @Composable (() -> Unit) = { Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, tint = AssistantChatBlue) }

    val micIcon: @Composable (() -> Unit) = { Icon(painter = painterResource(R.drawable.figma_chat_mic), contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.Unspecified) }

    val sendIcon: @Composable (() -> Unit) = { Icon(painter = painterResource(R.drawable.figma_chat_send), contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.Unspecified) }

    /**
     * The icon, an 8dp gap and the bold label are laid out in order along the receiving Row.
     */
    val openCreditLedgerContent: @Composable (RowScope.() -> Unit) = { Icon(painter = painterResource(R.drawable.figma_chat_receivables), contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.Unspecified); Spacer(modifier = Modifier.width(8.dp)); Text(text = "외상 장부 열기", style = figmaText(20, 30, FontWeight.Bold)) }

    val recordReceivedMoneyLabel: @Composable (RowScope.() -> Unit) = { Text(text = "받은 돈 적기", style = figmaText(20, 30, FontWeight.Medium)) }
}
