package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.ui.assistant.AssistantLedgerSummary
import com.valtavia.daybook.ui.assistant.AssistantMarkdownBubble
import com.valtavia.daybook.ui.assistant.AssistantReceivableSummaryCard
import com.valtavia.daybook.ui.theme.accentSky
import com.valtavia.daybook.ui.theme.calmBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.mutedSteelGray
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.surfaceFog
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong
import com.valtavia.daybook.ui.theme.topBarSurface

@Composable
fun AssistantAnswer(
    reply: AssistantReply,
    onCustomerClick: (String) -> Unit,
    onRetrySubmit: (String) -> Unit,
) {
    // Held in state keyed on reply, so a new reply replaces the list. Nothing here writes to it,
    // so it stays the snapshot taken when this reply first composed.
    val sources by remember(reply) { mutableStateOf(reply.sources) }
    // The summaries and clarification are recomputed only when reply changes. The prompt below is
    // read again on every recomposition.
    val receivableSummary = remember(reply) { reply.receivableSummary }
    val ledgerSummary = remember(reply) { reply.ledgerSummary }
    val clarification = remember(reply) { reply.clarification }
    val prompt = reply.clarificationQuestion
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // Branch order matters: a ledger summary wins over a receivable summary, and only the
        // markdown fallback shows the sources panel. A reply carrying both summaries shows only
        // the ledger.
        if (ledgerSummary != null) {
            AssistantLedgerSummary(summary = ledgerSummary) {
                // Clarification is passed into the summary's own content slot rather than placed
                // after it. The markdown bubble below does the same.
                AssistantClarificationContent(
                    prompt = prompt,
                    options = clarification?.options ?: emptyList(),
                    onClarification = onRetrySubmit,
                )
            }
        } else if (receivableSummary != null) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "도우미",
                    color = textMuted,
                    style = figmaText(18, 26),
                )
                // Here the answer is shown as plain text. Only the fallback branch renders it as
                // markdown.
                Text(
                    text = reply.answer,
                    color = textStrong,
                    style = figmaText(24, 36),
                )
                AssistantReceivableSummaryCard(
                    total = receivableSummary.total,
                    customerCount = receivableSummary.customerCount,
                    largestCustomerLabel = receivableSummary.largestCustomerSummary,
                    largestAmount = receivableSummary.largestAmount,
                    dataAsOfLabel = assistantDataAsOfLabel(reply.dataAsOf),
                    onCustomerClick = onCustomerClick,
                    modifier = Modifier.fillMaxWidth(),
                )
                AssistantClarificationContent(
                    prompt = prompt,
                    options = clarification?.options ?: emptyList(),
                    onClarification = onRetrySubmit,
                )
            }
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                AssistantMarkdownBubble(
                    markdown = reply.answer,
                    onLinkClick = { safe ->
                        runCatching { uriHandler.openUri(safe) }
                    },
                ) {
                    AssistantClarificationContent(
                        prompt = prompt,
                        options = clarification?.options ?: emptyList(),
                        onClarification = onRetrySubmit,
                    )
                }
                // With an empty source list the whole bordered panel is left out, not drawn empty.
                sources.takeIf { it.isNotEmpty() }?.let { items ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .border(1.dp, surfaceFog, RoundedCornerShape(8.dp)),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(topBarSurface)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                text = "출처",
                                color = textStrong,
                                style = figmaText(12, 20, FontWeight.Medium),
                            )
                            Text(
                                text = "답변에 사용한 근거",
                                color = mutedSteelGray,
                                style = figmaText(10, 14),
                            )
                        }
                        items.forEachIndexed { index, source ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(16.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(accentSky),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = "${index + 1}",
                                        color = mutedSteelGray,
                                        style = figmaText(8, 12),
                                    )
                                }
                                Column(
                                    modifier = Modifier
                                        .padding(start = 8.dp)
                                        .weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Text(
                                        text = source.meaning,
                                        color = textStrong,
                                        style = figmaText(12, 20),
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = "${source.date} • ${source.type} • ${source.party}",
                                            color = mutedSteelGray,
                                            style = figmaText(10, 14),
                                        )
                                        // The "열기" link appears only for sources that have a
                                        // sourcePath. Sources without one show just the date, type
                                        // and party line.
                                        source.sourcePath?.let { sourcePath ->
                                            val safeSourcePath = sourcePath
                                            Text(
                                                text = "열기",
                                                color = calmBlue,
                                                style = figmaText(10, 14, FontWeight.Medium),
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(6.dp))
                                                    .clickable {
                                                        // As with answer links, a failed open is swallowed
                                                        // and the tap has no effect.
                                                        runCatching { uriHandler.openUri(safeSourcePath) }
                                                    },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
