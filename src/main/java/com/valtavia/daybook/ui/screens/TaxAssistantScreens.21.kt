package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.network.AssistantClarification
import com.valtavia.daybook.network.AssistantLinkPolicy
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.distinctAssistantClarification
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.AssistantSourcesDialog
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

@Composable
private fun BoxWithConstraintsScope.AssistantAnswerContent(reply: AssistantReply, onToggleSpeech: (() -> Unit)?, onClarificationSelect: (String) -> Unit, onNavigate: (Page) -> Unit, isSpeaking: Boolean, onAction: (AssistantProposedAction) -> Unit) {
    // Below 560dp of width, every block gets an 8dp start gutter; wider layouts get none.
    val compactHorizontalPadding = maxWidth < 560.dp
    val answerGutter = if (compactHorizontalPadding) 8.dp else 0.dp
    val uriHandler = LocalUriHandler.current
    // Keyed on the request id and answer text, so a new reply starts with the sources dialog
    // closed instead of carrying over the previous reply's selection.
    var openedSources by remember(reply.requestId, reply.answer) {
        mutableStateOf<List<AssistantSource>?>(
            null,
        )
    }
    val extraScreens = LocalExtraScreenNavigation.current
    val summary = ledgerSummaryPrimary(reply)
    val receivable = receivableSummary(reply)
    Column(Modifier.fillMaxWidth()) {
        val clarification = reply.clarification
        val speakableClarification = distinctAssistantClarification(
            reply.answer,
            clarification?.prompt,
        )
        // Limitation line that is left out of the list below for the current-month sales summary.
        val accrualNote = reply.limitations.firstOrNull {
            summary?.id == "current_month_sales" &&
                    it.contains("이번 달 누계") && it.contains("지난달 전체")
        }
        // Only one answer body is rendered. A ledger summary wins over a receivable summary, and
        // the markdown bubble is the fallback. The clarification panel is passed into whichever
        // body is used.
        if (summary != null) {
            AssistantLedgerSummary(
                reply = reply,
                fact = summary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter),
            ) {
                ledgerSummaryContent(
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        } else if (receivable != null) {
            // The small bottom-start corner matches a chat-bubble tail. Width is capped at 936dp
            // so the card does not stretch on wide screens.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter)
                    .widthIn(max = 936.dp),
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
                summaryCard(
                    reply = reply,
                    summary = receivable,
                    onNavigate = onNavigate,
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        } else {
            AssistantMarkdownBubble(
                answer = reply.answer,
                sources = reply.sources,
                onLinkClick = { url -> uriHandler.assistantLinkClick(url) },
                onSourcesRequested = { ids ->
                    reply.sources.filter { it.citationId in ids }
                        .takeIf { it.isNotEmpty() }
                        ?.let { openedSources = it }
                },
            ) {
                answerFooterContent(
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        }

        // The speech toggle appears only when a callback is supplied. Its label follows
        // isSpeaking.
        if (onToggleSpeech != null) {
            OutlinedButton(
                onClick = onToggleSpeech,
                modifier = Modifier
                    .padding(start = answerGutter, top = 10.dp)
                    .heightIn(min = 56.dp),
            ) {
                Text(
                    if (isSpeaking) "소리 멈추기" else "소리로 듣기",
                    style = figmaText(18, 26, FontWeight.Medium),
                )
            }
        }
        Text(
            "답변 기준 ${assistantDataAsOfLabel(reply.dataAsOf)} · ${assistantProviderLabel(reply.provider)}",
            color = textMuted,
            style = figmaText(16, 24),
            modifier = Modifier.padding(start = answerGutter, top = 6.dp),
        )

        val hasFactTableCard = reply.cards.any { it.type == "fact_table" }
        // The plain fact list is a fallback: it is skipped when either summary card is shown or
        // when a fact_table card will render the same facts.
        if (summary == null && receivable == null && reply.facts.isNotEmpty() && !hasFactTableCard) {
            AppCard(Modifier
                .fillMaxWidth()
                .padding(start = answerGutter, top = 8.dp)) {
                reply.facts.forEach { fact ->
                    AdaptiveRow(Modifier, 8.dp) { rowModifier ->
                        Text(fact.label, rowModifier, color = textMuted)
                        // Only KRW values go through assistantKrw; any other unit shows the raw
                        // value string.
                        Text(
                            if (fact.unit == "KRW") assistantKrw(fact.value) else fact.value,
                            rowModifier,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Cards that repeat the facts are hidden while a summary card shows them. With the
        // receivable card, navigation cards to CREDIT are hidden too, because that card has its
        // own button to Page.CREDIT.
        val displayedCards = reply.cards.filter { card ->
            when {
                summary != null && card.repeats(reply.facts) -> false
                receivable != null && card.repeats(reply.facts) -> false
                receivable != null && card.type == "navigation" &&
                        suggestedPage(card.screen.orEmpty()) == Page.CREDIT -> false

                else -> true
            }
        }
        displayedCards.forEach {
            AssistantRichCard(
                it,
                Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter, top = 8.dp),
                onNavigate,
            )
        }

        reply.proposedActions.forEach { action ->
            AppCard(Modifier
                .fillMaxWidth()
                .padding(start = answerGutter, top = 8.dp)) {
                val isVoiceDirect = action.authorization.isVoiceDirectAction
                // SYNCED takes precedence over the voice label, so a synced voice action reads as
                // a saved record.
                Text(
                    when {
                        action.status == "SYNCED" -> "저장한 기록"
                        isVoiceDirect -> "음성 기록"
                        else -> "저장 전 초안 검토"
                    },
                    fontWeight = FontWeight.Bold,
                )
                // Without a summary, the text falls back to the raw action type.
                Text(
                    action.summary ?: "제안된 ${action.type} 작업입니다.",
                    Modifier.padding(top = 5.dp),
                    color = textMuted,
                )
                // Voice-direct actions never get a save button; they only point to where their
                // state can be checked.
                if (isVoiceDirect) {
                    Text(
                        when {
                            action.status == "SYNCED" -> "장부에 기록되었습니다."
                            else -> "음성 화면에서 저장 상태를 확인하거나 장부 내역을 확인해 주세요."
                        },
                        Modifier.padding(top = 4.dp),
                        color = textMuted,
                        fontSize = 12.displaySp,
                    )
                } else {
                    // The button stays visible for every other status but is enabled only while
                    // the action is PROPOSED. This keeps a second save from being sent once the
                    // status moves on.
                    Button(
                        onClick = { onAction(action) },
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .heightIn(min = 48.dp),
                        enabled = action.status == "PROPOSED",
                    ) { Text("장부에 저장") }
                }
            }
        }
        // When accrualNote is null, no limitation equals it and every line is listed; otherwise
        // only that one line is dropped.
        reply.limitations.filterNot { it == accrualNote }.forEach {
            Text(
                "• $it",
                Modifier.padding(start = answerGutter, top = 3.dp),
                color = textMuted,
                fontSize = 12.displaySp,
            )
        }
        if (reply.sources.isNotEmpty()) {
            TextButton(
                onClick = { openedSources = reply.sources },
                modifier = Modifier.padding(start = answerGutter),
            ) { Text("답변 근거 ${reply.sources.size}개 보기") }
        }
        // Unsafe links are filtered out before distinct() and take(3), so they never use up one of
        // the three slots. Labels count from 1.
        reply.sourceLinks.filter(AssistantLinkPolicy::isSafeExternalHttpsUrl).distinct().take(3)
            .forEachIndexed { index, link ->
                TextButton(
                    { uriHandler.openSourceLink(link) },
                    Modifier.padding(start = answerGutter),
                ) {
                    Text("관련 링크 ${index + 1}")
                }
            }
        // These two screens go through the extra-screen navigation, not a Page value.
        if (reply.suggestedScreen == "EVIDENCE") {
            TextButton(extraScreens.onEvidence, content = {
                Text("증빙 보관함으로 이동")
            })
        }
        if (reply.suggestedScreen == "NOTIFICATIONS") {
            TextButton(extraScreens.onNotifications, content = {
                Text("알림 센터 열기")
            })
        }
        // The suggested page gets its own button only when no navigation card already leads there.
        val suggestedDestination = suggestedPage(reply.suggestedScreen)?.takeIf { page ->
            receivable == null && reply.cards.none { card ->
                card.type == "navigation" && suggestedPage(card.screen.orEmpty()) == page
            }
        }
        // Also suppressed whenever the receivable card is shown, since that card already links to
        // its list.
        suggestedDestination?.let { page ->
            TextButton(
                { onNavigate(page) },
                Modifier.padding(start = answerGutter),
            ) { Text("${page.label} 화면에서 자세히 보기") }
        }
        // Placed last so the dialog is composed over the answer. Dismissing clears the state, and
        // the next citation or source tap opens it again.
        openedSources?.let { sources ->
            AssistantSourcesDialog(
                sources = sources,
                onDismiss = { openedSources = null },
                onOpenUrl = { url -> uriHandler.openSourceDialogLink(url) },
            )
        }
    }
}

@Composable
private fun ColumnScope.ledgerSummaryContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    if (speakableClarification != null) {
        AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
    }
}

@Composable
private fun summaryCard(
    reply: AssistantReply,
    summary: AssistantReceivableSummary,
    onNavigate: (Page) -> Unit,
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    Row(
        Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            if (speakableClarification != null) {
                AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
            }
            Text("현재 미회수 외상매출금", color = textMuted, style = figmaText(16, 24))
            Text(
                assistantKrw(summary.outstandingAmount),
                Modifier.padding(top = 4.dp, bottom = 6.dp),
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            summary.customers.forEach {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(vertical = 10.dp),
                ) {
                    Text(
                        "· ${it.customerName}",
                        Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        assistantKrw(it.receivableBalance),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // The row appears only for a positive count; zero or a negative remaining adds
            // nothing.
            val moreCount = summary.remaining
            if (moreCount > 0) {
                Text(
                    "외 ${moreCount}명",
                    Modifier.padding(vertical = 4.dp),
                    color = textMuted,
                    style = figmaText(16, 24),
                )
            }
            TextButton(
                onClick = { onNavigate(Page.CREDIT) },
                contentPadding = PaddingValues(vertical = 10.dp),
            ) { Text("외상 리스트 전체 보기") }
        }
    }
}

@Composable
private fun ColumnScope.answerFooterContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    if (speakableClarification != null) {
        AssistantClarificationPanel(
            Modifier.fillMaxWidth(),
            speakableClarification,
            clarification,
            onClarificationSelect,
        )
    }
}

/**
 * Every link path checks the policy again before opening. Bubble and dialog URLs come straight
 * from the content and are not pre-filtered. Any exception from openUri is dropped, so a link that
 * cannot be opened does nothing.
 */
private fun UriHandler.openSourceLink(link: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(link)) return
    runCatching { openUri(link) }
}

private fun UriHandler.openSourceDialogLink(url: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(url)) return
    runCatching { openUri(url) }
}

private fun UriHandler.assistantLinkClick(url: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(url)) return
    runCatching { openUri(url) }
}
