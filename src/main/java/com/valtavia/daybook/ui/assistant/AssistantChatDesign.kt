/*
 * Compose building blocks for an assistant chat screen: a header with history and new-chat
 * actions, message bubbles styled by sender, quick-question chips, a text composer and a
 * receivable summary card. They share one color palette defined at the top. The composer is
 * controlled: the caller owns the text through value and onValueChange, while the composable keeps
 * the cursor selection in local state and gates sending through assistantComposerCanSend. The
 * header, the card's largest-customer row and the card's buttons each switch from a row to a
 * column when the measured width falls under a threshold or the font scale is 1.3 or more. The
 * card reports navigation only through its navigate callback, always with Page.CREDIT.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.figmaText

/**
 * Only this color is public; the internal ones below are visible within the module and the private
 * ones only within this file.
 */
val AssistantChatBackground = Color(0xFFF5F4F0)
internal val AssistantChatInk = Color(0xFF121A2B)
internal val AssistantChatMuted = Color(0xFF424D61)
internal val AssistantChatBlue = Color(0xFF1D4FD8)
internal val AssistantChatPaleBlue = Color(0xFFE4EBFC)
private val AssistantChatPanel = Color(0xFFE9EAEE)
private val AssistantChatBorder = Color(0xFFDCDBD5)

/**
 * Builds a collapsed selection after the last character, so prefilled text opens with the cursor
 * at its end; "abc" yields TextRange(3).
 */
private fun textRangeAtEnd(value: String): TextRange {
    val position = value.length
    return TextRange(position)
}

@Composable
fun AssistantChatHeader(
    canChangeChat: Boolean,
    onHistory: () -> Unit,
    onNewChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Either condition alone stacks the layout: 480dp wide at normal scale is compact, and so
        // is 600dp wide at font scale 1.3.
        val compact = maxWidth < 520.dp || LocalDensity.current.fontScale >= 1.3f
        // Title and actions are held as composable lambdas so the same content can be placed in
        // either the Column or the Row branch below.
        val title = @Composable {
            Text(
                "도우미", style = figmaText(40, 48, FontWeight.Bold), color = AssistantChatInk
            )
        }
        val actions = @Composable {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both actions share canChangeChat, so history and new chat are always enabled or
                // disabled together; each keeps a 56dp minimum touch height.
                TextButton(
                    onClick = onHistory,
                    enabled = canChangeChat,
                    modifier = Modifier.heightIn(min = 56.dp),
                    content = { Text("기록", style = figmaText(20, 30)) },
                )
                OutlinedButton(
                    onClick = onNewChat,
                    enabled = canChangeChat,
                    modifier = Modifier.heightIn(min = 56.dp),
                    content = { Text("새 대화", style = figmaText(20, 30)) },
                )
            }
        }
        if (compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = {
                    title()
                    actions()
                },
            )
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                title()
                actions()
            }
        }
    }
}

@Composable
fun AssistantChatMessageBubble(
    user: Boolean,
    text: String,
    error: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // User messages sit at the end edge and assistant messages at the start edge; the width caps
    // below keep user bubbles narrower.
    Row(modifier.fillMaxWidth(), horizontalArrangement = if (user) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(
            modifier = Modifier.widthIn(max = if (user) 720.dp else 936.dp),
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp, bottomEnd = if (user) 6.dp else 22.dp, bottomStart = if (user) 22.dp else 6.dp),
            color = if (user) AssistantChatBlue else Color.White,
            contentColor = if (user) Color.White else AssistantChatInk,
            shadowElevation = if (user) 0.dp else 2.dp,
            border = if (user) null else BorderStroke(1.dp, AssistantChatBorder),
        ) {
            Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(if (user) "사장님" else "도우미", style = figmaText(18, 26), color = if (user) Color(0xFFD6DFF7) else AssistantChatMuted)
                // The error color wins over both sender colors, so a failed reply shows in the
                // theme's error color whichever side it is on.
                Text(text, style = figmaText(24, 36), color = if (error) MaterialTheme.colorScheme.error else if (user) Color.White else AssistantChatInk)
            }
        }
    }
}

@Composable
fun AssistantQuickQuestions(questions: List<String>, enabled: Boolean, onQuestion: (String) -> Unit, modifier: Modifier = Modifier) {
    FlowRow(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each question becomes its own chip and tapping passes that chip's text to onQuestion;
        // the single enabled flag applies to every chip.
        questions.forEach { question ->
            AssistChip(
                onClick = { onQuestion(question) }, enabled = enabled, modifier = Modifier.heightIn(min = 56.dp),
                label = { Text(question, style = figmaText(20, 30)) },
            )
        }
    }
}

@Composable
fun AssistantChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    onSend: () -> Unit,
    onVoiceRequested: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onAttachPhoto: (() -> Unit)? = null,
    hasAttachment: Boolean = false,
) {
    // Unkeyed remember uses the initial value only on first composition; later changes to value
    // reach the field through syncedValue instead.
    var textValue by remember {
        mutableStateOf(TextFieldValue(value, selection = textRangeAtEnd(value)))
    }
    // Keeps the local selection while always showing the caller's text.
    val syncedValue = textValue.copy(text = value)
    // Writes the merged value back after a successful composition so the next edit starts from the
    // caller's text. TextFieldValue clamps the selection to the new length, so a cursor at 5
    // becomes 0 when the caller clears the text.
    SideEffect {
        if (textValue != syncedValue) {
            textValue = syncedValue
        }
    }
    // Computed from the synced text rather than the local copy, so the decision always matches
    // what the field shows.
    val canSubmit = assistantComposerCanSend(syncedValue.text, enabled, hasAttachment)
    // IME Send and plain Enter both route through this guard, so neither calls onSend while
    // canSubmit is false.
    val send = {
        if (canSubmit) {
            onSend()
        }
    }

    Surface(
        modifier.heightIn(min = 96.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, AssistantChatBorder),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The attach button is shown only when a callback is supplied, and it follows enabled
            // rather than canSubmit, so it stays usable while the field is empty.
            if (onAttachPhoto != null) {
                IconButton(
                    onClick = onAttachPhoto,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "사진·PDF 첨부" },
                ) {
                    AddPhotoIcon(tint = AssistantChatMuted)
                }
            }
            // Like attach, the voice button appears only when onVoiceRequested is non-null and is
            // enabled by enabled alone.
            if (onVoiceRequested != null) {
                IconButton(
                    onClick = onVoiceRequested,
                    enabled = enabled,
                    modifier = Modifier.size(48.dp).semantics { contentDescription = "말로 묻기" },
                    colors = IconButtonDefaults.iconButtonColors(containerColor = AssistantChatPaleBlue),
                ) {
                    MicrophoneIcon(tint = AssistantChatBlue)
                }
            }
            BasicTextField(
                value = syncedValue,
                onValueChange = { next ->
                    textValue = next
                    if (next.text != value) {
                        // Cursor moves and selection changes update only the local state; the
                        // caller hears about an edit only when the text itself differs.
                        onValueChange(next.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .onPreviewKeyEvent { event ->
                        // Enter sends; Shift+Enter inserts a line break.
                        if (!enabled || event.type != KeyEventType.KeyDown || event.key != Key.Enter) {
                            // Returning false lets the field handle every other key, key-up events
                            // and all keys while the composer is disabled.
                            false
                        } else if (event.isShiftPressed) {
                            // Shift+Enter replaces the current selection with one newline: "abcd"
                            // with 1..3 selected becomes "a\nd" with the cursor at 2, and a
                            // collapsed cursor at 2 in "abcd" gives "ab\ncd" with the cursor at 3.
                            val start = syncedValue.selection.min
                            val end = syncedValue.selection.max
                            val nextText = syncedValue.text.replaceRange(start, end, "\n")
                            // The event is consumed here, so the field's own onValueChange never
                            // sees this edit; local state and the caller are both updated by hand.
                            textValue = TextFieldValue(nextText, TextRange(start + 1))
                            onValueChange(nextText)
                            true
                        } else {
                            // Plain Enter is consumed even when sending is blocked, so it never
                            // inserts a line break into the text.
                            if (canSubmit) send()
                            true
                        }
                    },
                enabled = enabled,
                textStyle = figmaText(20, 30).copy(color = AssistantChatInk),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                maxLines = 4,
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                        // The hint shows for whitespace-only text too, since isBlank is true
                        // there, and it is drawn beneath the inner field.
                        if (syncedValue.text.isBlank()) Text("장부에 대해 물어보세요", style = figmaText(20, 30), color = AssistantChatMuted)
                        inner()
                    }
                },
            )
            // Its enabled state follows canSubmit alone, and the disabled look keeps the brand
            // blue at 35% alpha instead of the default grey.
            IconButton(
                onClick = send,
                enabled = canSubmit,
                modifier = Modifier.size(48.dp).semantics { contentDescription = "질문 보내기" },
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = AssistantChatBlue,
                    disabledContainerColor = AssistantChatBlue.copy(alpha = 0.35f),
                ),
            ) { SendIcon(tint = Color.White) }
        }
    }
}

/**
 * Shows the total receivable, the customer count and the as-of label inserted into its caption as
 * given, an optional largest-customer row, and action buttons. Amounts are formatted with
 * readableWon, and navigation is handed to the caller as a Page value.
 */
@Composable
internal fun AssistantReceivableSummaryCard(total: Long, customerCount: Int, largestCustomerSummary: String?, largestAmount: Long?, dataAsOf: String, navigate: (Page) -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(14.dp), color = AssistantChatPanel, shadowElevation = 0.dp, border = null) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("받아야 할 외상 모두", style = figmaText(18, 26, FontWeight.SemiBold), color = AssistantChatMuted)
            Text(readableWon(total), style = figmaText(40, 48, FontWeight.Bold), color = AssistantChatInk)
            Text("거래처 ${customerCount}곳 · $dataAsOf 장부 기준", style = figmaText(18, 26), color = AssistantChatMuted)
            // Both values must be present; if either is null the whole largest-customer box is
            // left out.
            if (largestCustomerSummary != null && largestAmount != null) {
                Surface(shape = RoundedCornerShape(10.dp), color = Color.White, border = BorderStroke(1.dp, AssistantChatBorder)) {
                    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp)) {
                        // This nested breakpoint is 360dp, narrower than the header's 520dp,
                        // because it measures the inner box after the card's padding.
                        val largestCompact = maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.3f
                        if (largestCompact) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(largestCustomerSummary, style = figmaText(18, 26), color = AssistantChatInk)
                                Text(readableWon(largestAmount), style = figmaText(22, 36, FontWeight.Bold), color = AssistantChatInk)
                            }
                        } else {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Weight gives the summary the leftover width, so a long name
                                // wraps while the amount keeps its full width at the end.
                                Text(
                                    largestCustomerSummary,
                                    modifier = Modifier.weight(1f),
                                    style = figmaText(18, 26),
                                    color = AssistantChatInk,
                                )
                                Text(readableWon(largestAmount), style = figmaText(22, 36, FontWeight.Bold), color = AssistantChatInk)
                            }
                        }
                    }
                }
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The buttons stack once the width is under 420dp, for example at 400dp, or once
                // the font scale reaches 1.3.
                val cardActionCompact = maxWidth < 420.dp || LocalDensity.current.fontScale >= 1.3f
                // Each button takes a modifier so the layout below decides whether it fills the
                // width or shares the row by weight.
                val linkButton = @Composable { buttonModifier: Modifier ->
                    Button(onClick = { navigate(Page.CREDIT) }, modifier = buttonModifier.heightIn(min = 56.dp), enabled = true, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), colors = ButtonDefaults.buttonColors(containerColor = AssistantChatBlue)) {
                        Text("장부로 이동", style = figmaText(18, 28), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                val printButton = @Composable { buttonModifier: Modifier ->
                    OutlinedButton(onClick = { navigate(Page.CREDIT) }, modifier = buttonModifier.heightIn(min = 56.dp), enabled = false, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
                        Text("전체 인쇄", style = figmaText(18, 28), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Compact mode gives each button the full width in a column; otherwise the two
                // split the row evenly with weight 1 each.
                if (cardActionCompact) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        linkButton(Modifier.fillMaxWidth())
                        printButton(Modifier.fillMaxWidth())
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        linkButton(Modifier.weight(1f))
                        printButton(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * The composer's icons. The mic and send icons share the 22dp size so they line up in the input
 * row; a null contentDescription leaves the meaning to the button's own semantics.
 */
@Composable
internal fun AddPhotoIcon(tint: Color) {
    // Uses the Material vector at the Icon default size, unlike the two drawable icons below,
    // which are sized explicitly.
    Icon(Icons.Default.AddPhotoAlternate, contentDescription = null, tint = tint)
}

@Composable
internal fun MicrophoneIcon(tint: Color) {
    Icon(painter = painterResource(R.drawable.figma_chat_mic), contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
}

@Composable
internal fun SendIcon(tint: Color) {
    Icon(painter = painterResource(R.drawable.figma_chat_send), contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
}
