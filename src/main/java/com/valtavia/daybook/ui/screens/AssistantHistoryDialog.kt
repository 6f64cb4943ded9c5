/*
 * Shows a dialog listing saved assistant chats, drawn entirely from state the caller owns: the
 * chat list, a loading flag, an error message and a has-more flag. The dialog fetches nothing
 * itself. Opening, retrying, paging and closing are only reported through callbacks, and the
 * caller must update the parameters for the dialog to change. Each row's timestamp goes through a
 * private helper that renders it in Seoul time.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.displaySp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 저장한 채팅 대화 목록 다이얼로그.
 * 항목을 탭하면 해당 대화를 엽니다.
 */
@Composable
fun AssistantHistoryDialog(
    chats: List<AssistantChatSummary>,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    onOpen: (AssistantChatSummary) -> Unit,
    onRetry: () -> Unit,
    onMore: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("저장한 채팅") },
        text = {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
            ) {
                // The spinner is added above any existing rows rather than replacing them, so
                // already-loaded chats stay visible while the next page loads.
                if (loading) {
                    item {
                        CircularProgressIndicator()
                    }
                }
                // The error row sits before the chats, so a failed page load still shows the rows
                // that were already loaded.
                if (error != null) {
                    item {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error
                        )
                        // Retry stays disabled while loading, so a second request can't start
                        // while one is still running.
                        TextButton(onClick = onRetry, enabled = !loading) {
                            Text("다시 시도")
                        }
                    }
                }
                // The empty-state hint appears only when all three conditions hold, so it never
                // shows during a load or next to an error.
                if (chats.isEmpty() && !loading && error == null) {
                    item {
                        Text(
                            "저장한 채팅이 없습니다. 이름 저장 후 우측의 **새 대화**를 누르면 다른 대화를 시작할 수 있습니다. " +
                                "이름을 붙이지 않은 채 닫으면 다음 열기에 이어집니다."
                        )
                    }
                }
                // Keying by id lets Compose keep each row's state when pages are appended, but the
                // ids must be unique because duplicate keys throw.
                items(chats, key = { it.id }) { chat ->
                    TextButton(
                        onClick = { onOpen(chat) },
                        enabled = !loading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A blank or whitespace-only title falls back to the default label,
                            // and long titles are cut to two lines.
                            Text(
                                chat.title.ifBlank { "새 대화" },
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The answer count is shown as given; nothing here checks it against
                            // the chat's contents.
                            Text(
                                "${historyDate(chat.updatedAt)} · 답변 ${chat.turnCount}개",
                                color = textMuted,
                                fontSize = 12.displaySp
                            )
                        }
                    }
                    HorizontalDivider()
                }
                // The more button is the last item, so it shows only after the user scrolls past
                // every loaded chat.
                if (hasMore) {
                    item {
                        TextButton(
                            onClick = onMore,
                            enabled = !loading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("더 보기") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        }
    )
}

/**
 * Accepts only strings that Instant.parse understands, which means an ISO-8601 instant with a zone
 * designator such as a trailing Z.
 */
private fun historyDate(value: String): String {
    // Used when parsing fails: it keeps the first 16 characters, the date and the hours and
    // minutes of an ISO timestamp, with the T separator turned into a space. Shorter input is kept
    // whole.
    val fallback = value.take(16).replace('T', ' ')
    // Any exception from parsing or formatting is caught, so a malformed value never crashes the
    // list and only changes how the date looks.
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")
            .withZone(ZoneId.of("Asia/Seoul"))
            .format(Instant.parse(value))
    }.getOrDefault(fallback)
}
