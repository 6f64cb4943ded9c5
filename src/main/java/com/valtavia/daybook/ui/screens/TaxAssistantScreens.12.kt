/*
 * Draws parts of an assistant chat screen and carries out actions the assistant proposes.
 * confirmProposedAction picks a receipt or bank endpoint on DaybookApi from the action's type and
 * receiptId, sends along the caller's requestId, and returns the DaybookSummary. isSyncCurrent
 * then reads that summary's status and values text to judge whether syncing is finished. The
 * composables keep no state of their own beyond scroll position. Every enabled flag and callback
 * comes from the caller.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valtavia.daybook.data.ReceiptPhotoPhase
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.AssistantChatBackground
import com.valtavia.daybook.ui.assistant.AssistantChatComposer
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatConsentDialog
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.ReceiptChatPhoto
import com.valtavia.daybook.ui.assistant.rememberReceiptChatPicker
import com.valtavia.daybook.ui.components.AssistantSourcesDialog
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.voice.ChatAnswerSpeech
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

// Pieces of another design (candidates, presented accounts, receipt/bank review publishing, sync summary,
// mobile header and chat bubble) whose types and API (DaybookEntitySummary, AccountSummary,
// DaybookSummary, confirmReceiptReviewItem …) exist nowhere in this app; AssistantScreen is in
// TaxAssistantScreens.kt. This piece stays out of the build.



@Composable
fun AssistantCandidates(turn: AssistantTurn, navigateToEntity: (DaybookEntitySummary) -> Unit) {
    // The candidates sit in one horizontally scrolling row with 6dp gaps, so a long list scrolls
    // sideways instead of wrapping.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A candidate with a null route shows as a disabled button. The disabled colours match the
        // enabled ones, so it looks the same but does nothing when tapped. A candidate with a
        // route navigates through a DaybookEntitySummary that carries only that route.
        turn.candidates.forEach { item ->
            Button(
                onClick = { item.route?.let { navigateToEntity(DaybookEntitySummary(route = it)) } },
                enabled = item.route != null,
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccountBg, contentColor = DesignText, disabledContainerColor = AccountBg, disabledContentColor = DesignText),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) { Text(item.label, style = figmaText(12, 14, FontWeight.SemiBold)) }
        }
    }
}

/**
 * Shows the accounts. When there is exactly one, it also adds a full-width action button whose
 * label comes from LedgerPresentationGate.
 */
@Composable
fun AssistantPresentedAccounts(accounts: List<AccountSummary>) {
    AccountList(accounts)
    // Zero accounts or two or more show only the list, with no button.
    if (accounts.size == 1) {
        // The button is always disabled and its onClick is empty, so it only labels the single
        // account.
        SmallButton(LedgerPresentationGate.accountActionLabel(accounts), onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
    }
}



/**
 * True only for the reclassification and adjustment publish types. A review-item publish returns
 * false.
 */
private fun AssistantProposedAction.requiresAppBrowseForSync() =
    type == "publish_reclassification" || type == "publish_adjustment"

/**
 * requestId is passed unchanged to whichever endpoint is chosen.
 */
private suspend fun confirmProposedAction(api: DaybookApi, action: AssistantProposedAction, requestId: String): DaybookSummary {
    // A blank or empty receiptId becomes null, which sends the action to the bank variant of each
    // endpoint. For example, receiptId "" with type "publish_adjustment" calls
    // publishBankAdjustment(targetId, requestId).
    val receipt = action.receiptId.takeIf { it.isNotBlank() }
    // Each of the three known types has a receipt and a bank endpoint. Any other type throws
    // IllegalStateException through error(), so the caller must handle that failure.
    return when (action.type) {
        "publish_review_item" -> if (receipt != null) api.confirmReceiptReviewItem(receipt, action.targetId, requestId) else api.confirmBankReviewItem(action.targetId, requestId)
        "publish_reclassification" -> if (receipt != null) api.publishReceiptReclassification(receipt, action.targetId, requestId) else api.publishBankReclassification(action.targetId, requestId)
        "publish_adjustment" -> if (receipt != null) api.publishReceiptAdjustment(receipt, action.targetId, requestId) else api.publishBankAdjustment(action.targetId, requestId)
        else -> error("지원하지 않는 제안입니다.")
    }
}

/**
 * Judges sync state only from the Korean text in status and values.
 */
private fun DaybookSummary.isSyncCurrent(): Boolean {
    // Takes the first values entry that contains "남은" or "처리 필요" and joins every digit in it into
    // one number. For example, "남은 0건" gives 0. A matching entry with no digits, or no matching
    // entry at all, gives null.
    val remaining = values.firstOrNull { it.contains("남은") || it.contains("처리 필요") }
        ?.filter(Char::isDigit)
        ?.toIntOrNull()
    // Counts as current when status contains "모두 동기화", or when the remaining count parsed above is
    // exactly 0. A null count never counts as current by itself.
    return status.contains("모두 동기화") ||
        (status.contains("서버") && status.contains("반영") && remaining == 0) ||
        remaining == 0
}

@Composable
private fun AssistantMobileHeader(
    title: String,
    historyDisabled: Boolean,
    newDisabled: Boolean,
    onHistory: () -> Unit,
    onNew: () -> Unit,
    onClose: () -> Unit,
) {
    // The row is at least 48dp tall. The title takes all the width the three icon buttons leave
    // free.
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // History can be turned off by the caller through historyDisabled.
        IconButton(onClick = onHistory, enabled = !historyDisabled) {
            Icon(Icons.Outlined.History, "기록", tint = DesignText)
        }
        // The title is centred. It is held to one line when it equals AssistantChatTitle and may
        // wrap to two lines otherwise, with an ellipsis after that.
        Text(
            title,
            Modifier.weight(1f),
            textAlign = TextAlign.Center,
            color = DesignText,
            style = figmaText(16, 24, FontWeight.Bold),
            maxLines = if (title == AssistantChatTitle) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        // New chat is turned off through newDisabled, separately from history.
        IconButton(onClick = onNew, enabled = !newDisabled) {
            Icon(Icons.Outlined.Add, "새 채팅", tint = DesignText)
        }
        // Close has no enabled flag, so it stays available even while history and new chat are
        // disabled.
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, "닫기", tint = DesignText)
        }
    }
}

/**
 * Forwards to DaybookAssistantChatBubble, passing retry as onRetry.
 */
@Composable
private fun AssistantChatBubble(turn: AssistantTurn, retry: () -> Unit) { DaybookAssistantChatBubble(turn = turn, onRetry = retry) }
