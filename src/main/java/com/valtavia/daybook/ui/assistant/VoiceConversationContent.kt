/*
 * Draws the voice assistant screen as one scrolling column: a header, a blue card with the
 * microphone button and a status text, an optional detail line, a card with the latest exchange,
 * and a row of example phrases with a memory button. The composable keeps no state of its own, so
 * everything shown is derived from its parameters on each recomposition. Taps go back out through
 * onMicrophone, onExample and onMemory. Content is capped at 1000dp wide, and both the mic card
 * and each conversation row switch from side by side to stacked below a width threshold.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.network.AssistantChatTurn
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.ui.theme.appBackground
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

// Slot that renders nothing.
internal val voiceConversationEmptySlot: @Composable () -> Unit = {}

// Title and subtitle shown as the first list item.
internal val voiceConversationIntro: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp)) {
        // Bold heading of the intro block, with the muted subtitle under it in the same
        // 1000dp-capped column.
        Text("음성 대화", style = figmaText(32, 40, FontWeight.Bold), color = textStrong)
        Text("말하면 글로 적어 드리고, 답도 읽어 드려요", style = figmaText(20, 30), color = textMuted)
    }
}

// Label of the conversation history button.
internal val voiceConversationHistoryButtonLabel: @Composable RowScope.() -> Unit = {
    Text("대화 기록", style = figmaText(20, 30, FontWeight.Medium))
}

/**
 * Renders the whole screen from the given voice state, transcript and turns. The mic button uses
 * enabled, while the example and memory buttons use the separate controlsEnabled flag, so the two
 * can differ.
 */
@Composable
fun VoiceConversationContent(
    state: VoiceState,
    transcript: String,
    turns: List<AssistantChatTurn>,
    detail: String?,
    enabled: Boolean,
    controlsEnabled: Boolean,
    stateAnnouncement: String,
    actionLabel: String,
    inputLevel: Float,
    playbackLevel: Float,
    motionEnabled: Boolean,
    onMicrophone: () -> Unit,
    onMemory: () -> Unit,
    onExample: (String) -> Unit,
    reviewContent: @Composable () -> Unit = {},
) {
    // Null when turns is empty, which sends the conversation card to its transcript or greeting
    // fallback.
    val latestTurn = turns.lastOrNull()
    // The same blue fills the mic card and colours the button's icon, so the icon matches the card
    // behind it.
    val blue = Color(0xFF0B2A73)

    // horizontalAlignment centres every item, so each item capped at 1000dp sits in the middle of
    // a wider screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            PageHeader(title = stringResource(R.string.nav_voice))
        }
        item {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 1000.dp)
                    .heightIn(min = 240.dp),
                shape = RoundedCornerShape(20.dp),
                color = blue,
                shadowElevation = 6.dp,
            ) {
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 48.dp, vertical = 52.dp),
                ) {
                    // maxWidth is measured inside the 48dp side padding: a 680dp card leaves
                    // 584dp, which is under 600dp, so the mic stacks above the status.
                    val stackVertically = maxWidth < 600.dp
                    val mic: @Composable () -> Unit = {
                        Box(modifier = Modifier.size(136.dp), contentAlignment = Alignment.Center) {
                            // The two halo rings grow with this value: at 0 they are 132dp and
                            // 116dp, at 1 they are 136dp and 121dp. The outer ring already fills
                            // the 136dp box at 1, and size cannot go past the box's constraints,
                            // so only the inner ring keeps growing, up to 136dp at 4.
                            val energy = voiceHaloEnergy(state, inputLevel, playbackLevel, motionEnabled)
                            Box(
                                modifier = Modifier
                                    .size((132 + energy * 4).dp)
                                    .background(Color.White.copy(alpha = 0.07f), CircleShape),
                            )
                            Box(
                                modifier = Modifier
                                    .size((116 + energy * 5).dp)
                                    .background(Color.White.copy(alpha = 0.14f), CircleShape),
                            )
                            FilledIconButton(
                                onClick = onMicrophone,
                                enabled = enabled,
                                modifier = Modifier
                                    .size(96.dp)
                                    .semantics {
                                        // Accessibility services read actionLabel as the button's
                                        // name and stateAnnouncement as its state.
                                        contentDescription = actionLabel
                                        stateDescription = stateAnnouncement
                                        // A polite live region announces a changed state without
                                        // cutting off speech already in progress.
                                        liveRegion = LiveRegionMode.Polite
                                    },
                                colors = IconButtonDefaults.filledIconButtonColors(
                                    containerColor = Color.White,
                                    contentColor = blue,
                                ),
                            ) {
                                // The button shows a stop icon while listening, thinking or
                                // preparing, and a speaker while speaking. Any other state shows
                                // the microphone drawable, and Color.Unspecified leaves the
                                // drawable's own colours untinted.
                                when (state) {
                                    VoiceState.LISTENING,
                                    VoiceState.THINKING,
                                    VoiceState.PREPARING,
                                    -> Icon(Icons.Filled.Stop, null, Modifier.size(44.dp))
                                    VoiceState.SPEAKING -> Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(44.dp))
                                    else -> Icon(painterResource(R.drawable.figma_voice_mic), null, Modifier.size(48.dp), tint = Color.Unspecified)
                                }
                            }
                        }
                    }
                    val status: @Composable () -> Unit = {
                        val title = when {
                            // Once speech has been recognised and the session is idle or stopped,
                            // the heading switches to a fixed label for the recognised words;
                            // otherwise voiceTurnLabel picks it from the state.
                            transcript.isNotBlank() && state in setOf(VoiceState.IDLE, VoiceState.STOPPED) -> "인식한 말씀"
                            else -> voiceTurnLabel(state)
                        }
                        val current = when {
                            // Order matters here. LISTENING is checked first, so old text is
                            // hidden while a new utterance is captured, and a non-blank transcript
                            // then outranks the THINKING and SPEAKING messages. For example,
                            // THINKING with transcript "hello" shows "hello".
                            state == VoiceState.LISTENING -> "말씀을 듣고 있어요"
                            transcript.isNotBlank() -> transcript
                            state == VoiceState.THINKING -> "답변을 준비하고 있어요"
                            state == VoiceState.SPEAKING -> "답변을 읽고 있어요"
                            state in setOf(VoiceState.PREPARING, VoiceState.REQUESTING_PERMISSION) -> "마이크를 준비하고 있어요"
                            // ERROR only gets its retry message when no transcript is present,
                            // because the transcript check above wins.
                            state == VoiceState.ERROR -> "다시 시도해 주세요"
                            else -> "마이크를 눌러 말씀하세요"
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                title,
                                color = Color(0xFFD6DFF7),
                                style = figmaText(20, 30, FontWeight.Medium),
                            )
                            Text(
                                current,
                                color = Color.White,
                                style = figmaText(38, 52, FontWeight.Bold),
                            )
                            // The extra hint under the status appears only while listening.
                            if (state == VoiceState.LISTENING) {
                                Text(
                                    "말씀을 마치고 마이크를 누르면 글로 표시됩니다.",
                                    color = Color(0xFFD6DFF7),
                                    style = figmaText(18, 26),
                                )
                            }
                        }
                    }
                    // Narrow cards stack the mic above the status. Wider ones use a row in which
                    // the status box takes the remaining width through weight.
                    if (stackVertically) {
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.fillMaxWidth()) {
                            mic()
                            status()
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(24.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.heightIn(min = 136.dp),
                        ) {
                            mic()
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { status() }
                        }
                    }
                }
            }
        }
        // The detail line is added only when detail is non-null, and it uses the theme's error
        // colour only in the ERROR state.
        if (detail != null) {
            item {
                Text(
                    detail,
                    modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp),
                    color = if (state == VoiceState.ERROR) MaterialTheme.colorScheme.error else textMuted,
                    style = figmaText(18, 26),
                )
            }
        }
        item {
            Surface(
                modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 2.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 32.dp, vertical = 8.dp)) {
                    // Only the most recent turn is shown; earlier turns are not rendered on this
                    // screen.
                    if (latestTurn != null) {
                        // The question is passed through AssistantClarificationPolicy.displayText
                        // before it is shown under the user's role label.
                        VoiceConversationRow("사장님", AssistantClarificationPolicy.displayText(latestTurn.question), user = true)
                        HorizontalDivider(color = outlineGray)
                        // The answer and the result of distinctAssistantClarification are joined
                        // with a blank line between them. listOfNotNull drops null parts first, so
                        // a missing part leaves no stray blank line.
                        VoiceConversationRow(
                            "도우미",
                            listOfNotNull(
                                latestTurn.reply.answer,
                                distinctAssistantClarification(latestTurn.reply.answer, latestTurn.reply.clarification?.prompt),
                            ).joinToString("\n\n"),
                            user = false,
                        )
                    } else if (transcript.isNotBlank()) {
                        // With no turn yet but some recognised speech, only the user's words are
                        // shown.
                        VoiceConversationRow("사장님", transcript, user = true)
                    } else {
                        // With neither a turn nor a transcript, the assistant row shows a greeting
                        // with a sample question.
                        VoiceConversationRow(
                            "도우미",
                            "무엇을 도와드릴까요? \"오늘 얼마 벌었어\"처럼 말씀해 주세요.",
                            user = false,
                        )
                    }
                    // Caller-supplied content is drawn inside the same card below the rows. It
                    // defaults to nothing.
                    reviewContent()
                }
            }
        }
        item {
            FlowRow(
                modifier = Modifier.fillMaxWidth().widthIn(max = 1000.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The label is centred vertically, so it lines up with the taller 56dp buttons in
                // the same flow line.
                Text("이렇게 말해 보세요", Modifier.align(Alignment.CenterVertically), color = textMuted, style = figmaText(18, 26))
                // Each button sends exactly the phrase it displays to onExample.
                listOf("외상 얼마 남았어", "이번 달 쓴 돈", "오늘 매출 알려줘").forEach { example ->
                    OutlinedButton(
                        onClick = { onExample(example) },
                        enabled = controlsEnabled,
                        modifier = Modifier.heightIn(min = 56.dp),
                    ) { Text(example, style = figmaText(20, 30, FontWeight.Medium)) }
                }
                // The memory button shares controlsEnabled with the example buttons.
                TextButton(onClick = onMemory, enabled = controlsEnabled, modifier = Modifier.heightIn(min = 56.dp)) {
                    Text("기억 적기", style = figmaText(20, 30, FontWeight.Bold))
                }
            }
        }
    }
}

/**
 * Shows one role label with its message. Below 420dp of available width the label sits above the
 * text; otherwise the label gets a fixed 110dp column beside it. The user's label is brand blue
 * and its text medium weight, while the assistant's label is muted and its text normal weight.
 */
@Composable
private fun VoiceConversationRow(role: String, text: String, user: Boolean) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp)) {
        if (maxWidth < 420.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(role, color = if (user) brandBlue else textMuted, style = figmaText(22, 32, FontWeight.Bold))
                Text(text, color = textStrong, style = figmaText(32, 48, if (user) FontWeight.Medium else FontWeight.Normal))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // The 6dp top padding moves the smaller label down next to the first line of the
                // larger message text.
                Text(role, modifier = Modifier.width(110.dp).padding(top = 6.dp), color = if (user) brandBlue else textMuted, style = figmaText(22, 32, FontWeight.Bold))
                // weight(1f) gives the message all the width left after the 110dp label and the
                // 24dp gap.
                Text(text, modifier = Modifier.weight(1f), color = textStrong, style = figmaText(32, 48, if (user) FontWeight.Medium else FontWeight.Normal))
            }
        }
    }
}
