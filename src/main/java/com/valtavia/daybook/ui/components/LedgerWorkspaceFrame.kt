package com.valtavia.daybook.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.screens.IntroVideoDialog
import com.valtavia.daybook.ui.screens.LedgerNoticeOverlay
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

/**
 * The signed-in workspace: page list, assistant mode choice, the introduction video and the
 * default entry button around the page. In manual mode the page shows; in chat or voice mode the assistant panel takes its
 * place. An open entry sheet is drawn over both; a wide screen gets the wide sheet layout. The
 * notice overlay stands beside the entry button.
 */
@Composable
internal fun LedgerWorkspaceFrame(
    page: Page,
    mode: AssistantMode,
    canEnterStore: Boolean,
    onDefaultEntry: () -> Unit,
    onSelectPage: (Page) -> Unit,
    onSelectMode: (AssistantMode) -> Unit,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    sheetContent: (@Composable (Boolean) -> Unit)? = null,
    panel: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier) {
        val wide = maxWidth >= WIDE_LAYOUT_MIN_WIDTH
        FrameLayout(wide, page, mode, onSelectPage, onSelectMode, onClose) {
            Column(Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Without store access the button still works: the caller sends it to settings.
                    Button(
                        onClick = onDefaultEntry,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).heightIn(min = 48.dp),
                    ) { Text(if (canEnterStore) "장부 기록" else "장부 기록 (설정 확인)") }
                    Spacer(Modifier.weight(1f))
                    LedgerNoticeOverlay()
                }
                Box(Modifier.fillMaxSize()) {
                    if (mode == AssistantMode.MANUAL) content() else panel()
                }
            }
        }
        sheetContent?.invoke(wide)
    }
}

/**
 * An extra screen (notifications or evidence review) in the same frame, with a close button in
 * place of the entry button.
 */
@Composable
internal fun SecondaryScreenFrame(
    page: Page,
    mode: AssistantMode,
    canEnterStore: Boolean,
    onClose: () -> Unit,
    onSelectPage: (Page) -> Unit,
    onSelectMode: (AssistantMode) -> Unit,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FrameLayout(maxWidth >= WIDE_LAYOUT_MIN_WIDTH, page, mode, onSelectPage, onSelectMode, onClose) {
            Box(Modifier.fillMaxSize()) { content() }
        }
    }
}

// A sidebar beside the body on a wide screen; a page row above it on a narrow one. The top bar
// holds the page title, the mode choice and, when given, the close button.
@Composable
private fun FrameLayout(
    wide: Boolean,
    page: Page,
    mode: AssistantMode,
    onSelectPage: (Page) -> Unit,
    onSelectMode: (AssistantMode) -> Unit,
    onClose: (() -> Unit)?,
    body: @Composable () -> Unit,
) {
    // The AI page is the chat mode, so it shows as selected while chat is open.
    val selected = if (mode == AssistantMode.CHAT) Page.AI else page
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.width(SIDEBAR_WIDTH).fillMaxHeight().background(Color(0xFFF7F8FA)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                items(Page.entries) { item -> SidebarItemContent(item, selected, onSelectPage) }
            }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                FrameTopBar(page, mode, onSelectMode, onClose)
                body()
            }
        }
    } else {
        Column(Modifier.fillMaxSize()) {
            FrameTopBar(page, mode, onSelectMode, onClose)
            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(Page.entries) { item ->
                    FigmaFilterChip(selected = item == selected, onClick = { onSelectPage(item) }, label = { Text(item.label) })
                }
            }
            HorizontalDivider(Modifier.padding(top = 8.dp))
            body()
        }
    }
}

@Composable
private fun FrameTopBar(
    page: Page,
    mode: AssistantMode,
    onSelectMode: (AssistantMode) -> Unit,
    onClose: (() -> Unit)?,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(page.label, Modifier.weight(1f), color = textStrong, style = figmaText(22, 30, FontWeight.Bold))
        // The introduction video opens over the frame from any page.
        var introVideoOpen by remember { mutableStateOf(false) }
        TextButton(onClick = { introVideoOpen = true }) { Text("소개 영상") }
        if (introVideoOpen) IntroVideoDialog { introVideoOpen = false }
        AssistantMode.entries.forEach { item ->
            FigmaFilterChip(selected = item == mode, onClick = { onSelectMode(item) }, label = { Text(item.label) })
        }
        onClose?.let { close -> TextButton(onClick = close) { Text("닫기") } }
    }
}

private val AssistantMode.label: String
    get() = when (this) {
        AssistantMode.MANUAL -> "직접 입력"
        AssistantMode.CHAT -> "AI 채팅"
        AssistantMode.VOICE -> "음성"
    }

private val WIDE_LAYOUT_MIN_WIDTH = 840.dp
private val SIDEBAR_WIDTH = 240.dp
