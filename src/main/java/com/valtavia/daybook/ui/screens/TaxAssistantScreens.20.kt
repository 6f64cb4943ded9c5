/*
 * Renders one assistant reply as a rounded card and sends the user's choices out through
 * callbacks. It stacks several parts: status pills, the answer text with an optional listen
 * button, a clarification question with option buttons, follow-up rows, up to three reference
 * cards, the first warning, and review buttons for proposed actions. Every section is derived from
 * the AssistantReply argument on each composition, and no state is held here. Taps go out through
 * navigate, onClarification, onListen and onReview.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

// The body of AssistantAnswer from another design: it reads AssistantReply fields this app's reply
// does not have (sourceType, answerId, confidence, usedMessages, answerText, nextAction, actions,
// followUps, sourceRefs, suggestedCommands, warnings). AssistantAnswer in TaxAssistantScreens.kt
// renders through AssistantAnswerContent instead; this piece stays out of the build.
@Composable
private fun ForeignAssistantAnswerBody(
    answer: AssistantReply,
    navigate: (Page) -> Unit,
    onClarification: (String) -> Unit = {},
    onListen: (() -> Unit)? = null,
    isSpeaking: Boolean = false,
    onReview: (AssistantProposedAction) -> Unit = {}
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Clip comes before background so the fill follows the 28dp corners, and the border reuses
        // the same shape so its outline matches the clipped edge.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(28.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f), RoundedCornerShape(28.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Only LOCAL_DB gets the ledger-based label; every other source type falls into
                // the second label.
                SourcePill(if (answer.sourceType == AssistantSourceType.LOCAL_DB) "장부 기반" else "기본 장부 질문")
                // The record pill appears only when answerId has a non-whitespace character.
                if (answer.answerId.isNotBlank()) RecordPill("답변 기록")
                SourcePill("신뢰도 ${confidenceLabel(answer.confidence)}")
                // The conversation-flow pill shows only for a positive usedMessages count, so zero
                // hides it.
                if (answer.usedMessages > 0) SourcePill("대화 흐름 반영")
            }
            // A blank or whitespace-only answerText falls back to answer.answer.
            val answerText = answer.answerText.ifBlank { answer.answer }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the text all width left over after the listen button, so long
                // answers wrap instead of pushing the button off the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        answerText,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = figmaText(size = 15, lineHeight = 24, weight = FontWeight.Medium)
                    )
                }
                // The listen button exists only when onListen is passed; the null default hides
                // it, and its label comes from listenButtonLabel with isSpeaking.
                if (onListen != null) {
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = onListen,
                        modifier = Modifier.heightIn(min = 48.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary)
                    ) {
                        Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        listenButtonLabel(isSpeaking)
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.primary.copy(alpha = 0.16f))
            // The clarification block opens if either nextAction or any entry in actions has type
            // CLARIFY.
            if (answer.nextAction?.type == AssistantActionType.CLARIFY || answer.actions.any { it.type == AssistantActionType.CLARIFY }) {
                // The question is picked in order: clarification.question, then the "question"
                // payload of the first CLARIFY action, then the plain answer text, so it is never
                // null.
                val question = answer.clarification?.question
                    ?: answer.actions.firstOrNull { it.type == AssistantActionType.CLARIFY }?.payload?.get("question")
                    ?: answer.answer
                // Without clarification options, the first CLARIFY action's "options" payload is
                // split on "|"; a missing payload yields an empty list through orEmpty.
                val options = answer.clarification?.options
                    ?: answer.actions.firstOrNull { it.type == AssistantActionType.CLARIFY }?.payload?.get("options")?.split("|").orEmpty()
                Text("확인 질문", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text(question, fontWeight = FontWeight.Bold)
                // Blank entries are dropped before take(3), so for "a|b||c" the split gives a, b,
                // "", c and the buttons show a, b, c.
                options.filter { it.isNotBlank() }.take(3).forEach { option ->
                    OutlinedButton(
                        onClick = { onClarification(option) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                    ) {
                        Text(option, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The "다음 도움" heading is drawn even when followUps is empty, and each item becomes an
            // AssistantModeRow wired to navigate.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("다음 도움", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                answer.followUps.forEach { item ->
                    AssistantModeRow(Modifier, item, navigate)
                }
            }
            // Sources come before sourceRefs, and case-insensitive matching drops items whose
            // title contains "계산 검증" or "총 세금", or whose subtitle contains "총 세금".
            val referenceItems = (answer.sources + answer.sourceRefs).filter {
                !it.title.contains("계산 검증", ignoreCase = true) &&
                    !it.subtitle.contains("총 세금", ignoreCase = true) &&
                    !it.title.contains("총 세금", ignoreCase = true)
            }
            // At most three references are kept. If the filter leaves none, the fallback is
            // nextAction when non-null plus the first two suggestedCommands, which is still at
            // most three cards.
            val visibleSources = referenceItems.take(3).ifEmpty {
                listOfNotNull(answer.nextAction, *answer.suggestedCommands.take(2).toTypedArray())
            }
            // When both the references and the fallback are empty, the whole "참고" section is
            // skipped.
            if (visibleSources.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("참고", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    visibleSources.forEach {
                        // Each card's text passes through sourceTitle and sourceSubtitle before
                        // display.
                        SourceCard(Modifier, sourceTitle(it.title), sourceSubtitle(it.subtitle))
                    }
                }
            }
            // Only the first warning is shown, so any later warnings in the list never reach the
            // screen.
            if (answer.warnings.isNotEmpty()) {
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Text(
                        answer.warnings.first(),
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = figmaText(size = 16, lineHeight = 24)
                    )
                }
            }
            // Review buttons need both a non-empty proposal list and a non-null
            // LocalAssistantProposalApi in the composition.
            if (answer.proposedActions.isNotEmpty() && LocalAssistantProposalApi.current != null) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The last proposal becomes the filled primary button. For [a, b, c], primary
                    // is c, secondary is b, and a is not shown.
                    val primary = answer.proposedActions.last()
                    // With a single proposal, lastIndex - 1 is -1, so getOrNull returns null and
                    // only the primary button appears.
                    val secondary = answer.proposedActions.getOrNull(answer.proposedActions.lastIndex - 1)
                    Button(
                        onClick = { onReview(primary) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
                    ) { proposalReviewLabel(primary, true) }
                    if (secondary != null) {
                        OutlinedButton(
                            onClick = { onReview(secondary) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        ) { proposalReviewLabel(secondary, false) }
                    }
                }
            }
        }
    }
}
