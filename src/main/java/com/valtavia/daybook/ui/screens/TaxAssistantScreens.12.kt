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

@Composable
fun AssistantScreen(
    api: DaybookApi,
    navigate: (Page) -> Unit,
    onAuthenticationRequired: (String) -> Unit,
    sharedSession: AssistantSharedSessionState? = null,
    presentationMode: AssistantPresentationMode = AssistantPresentationMode.CHAT,
    active: Boolean = true,
    onVoiceRequested: (() -> Unit)? = null,
    receiptChat: ReceiptChatController? = null,
) {
    val suggestions = listOf("오늘 얼마 벌었어", "이번 달 쓴 돈", "부가세 얼마 내야 해", "증빙 없는 지출")
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val speakingTurn = remember { mutableStateOf<String?>(null) }
    val speechError = remember { mutableStateOf<String?>(null) }
    val speech = remember(context) {
        ChatAnswerSpeech(context) { speaking, error ->
            speakingTurn.value = speaking
            speechError.value = error
        }
    }
    // Speech stops when the app goes to the background and when this screen leaves composition.
    // The observer is removed on dispose so it does not outlive the screen.
    DisposableEffect(speech, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) speech.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            speech.stop()
        }
    }
    // Speech also stops when the screen is hidden but still composed.
    LaunchedEffect(active) {
        if (!active) speech.stop()
    }
    // The typed question is kept per receipt photo scope.
    val input = rememberSaveable(receiptChat?.photoScope) { mutableStateOf("") }
    val turns = remember { mutableStateOf(emptyList<AssistantTurn>()) }
    val status = remember { mutableStateOf<AssistantStatus?>(null) }
    val configurationVersion = remember { mutableStateOf<Int?>(null) }
    val statusLoading = remember { mutableStateOf(true) }
    val statusError = remember { mutableStateOf<String?>(null) }
    // -1 means no shared revision has been seen yet, so the first revision is treated as new
    // (absent revisions read as 0).
    val observedSharedRevision = remember { mutableIntStateOf(-1) }
    val pending = remember { mutableStateOf<AssistantQueryRequest?>(null) }
    val failed = remember { mutableStateOf<AssistantQueryRequest?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val requestJob = remember { mutableStateOf<Job?>(null) }
    val historyJob = remember { mutableStateOf<Job?>(null) }
    val historyController = remember { AssistantChatController() }
    val requestSerial = remember { mutableStateOf(0) }
    val streamingText = remember { mutableStateOf("") }
    val followUpQuestions = remember { mutableStateOf(emptyList<String>()) }
    val followUpRequestId = remember { mutableStateOf<String?>(null) }
    val sources = remember { mutableStateOf<List<AssistantSource>?>(null) }
    val followLatest = remember { mutableStateOf(true) }
    val activeChat = remember { mutableStateOf(sharedSession?.activeChat) }
    val olderTurnsCursor = remember { mutableStateOf<String?>(null) }
    val historyOpen = remember { mutableStateOf(false) }
    val historyLoading = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val chatRows = remember { mutableStateOf(emptyList<AssistantChatSummary>()) }
    val chatCursor = remember { mutableStateOf<String?>(null) }
    val creatingChat = remember { mutableStateOf(false) }
    val creationFailed = remember { mutableStateOf(false) }
    val draftChatId = remember { mutableStateOf<String?>(null) }
    val draftQuestion = remember { mutableStateOf<String?>(null) }
    val chatState = rememberLazyListState()
    val userDragging = chatState.interactionSource.collectIsDraggedAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val consentQuestion = remember { mutableStateOf<String?>(null) }
    val consentChatId = remember { mutableStateOf<String?>(null) }
    val confirmQuestion = remember { mutableStateOf<String?>(null) }
    // Business documents add a suffix to the consent key. Consent given without documents
    // therefore does not count once documents are involved.
    val consentKey = receiptChat?.let { it.consentScope + (if (it.business != null) ":documents-v2" else "") }
    val receiptPicker = rememberReceiptChatPicker(receiptChat, activeChat.value?.id)
    // Any of the three receipt or business busy flags blocks sending and chat changes.
    val receiptBusy = receiptChat?.dispatching == true || receiptChat?.busy == true || receiptChat?.business?.busy == true

    // Opens the document picker once when another screen asked for it in this chat.
    LaunchedEffect(sharedSession?.documentPickerRequest, pending.value, activeChat.value?.id, receiptBusy) {
        // The picker opens only when no question is pending, no receipt work is busy, and the open
        // chat is the one the request was made for.
        if (sharedSession?.documentPickerRequest != null && pending.value == null && !receiptBusy &&
            activeChat.value?.id == sharedSession.documentPickerChatId
        ) {
            val request = requireNotNull(sharedSession.documentPickerRequest)
            // If the picker does not open, the request is left in sharedSession unacknowledged.
            // The effect tries again when one of its keys changes.
            if (!receiptPicker()) return@LaunchedEffect
            api.acknowledgeLocalChatUiRequest(request)
            // The request is cleared only after it has been acknowledged, so the picker opens once
            // per request.
            sharedSession.documentPickerRequest = null
            sharedSession.documentPickerChatId = null
        }
    }
    val pendingPhoto = receiptChat?.photoState?.pending?.collectAsState()?.value
    val preferences = remember(context) { context.getSharedPreferences("receipt-chat-consent", Context.MODE_PRIVATE) }
    LaunchedEffect(activeChat.value?.id, receiptChat, pendingPhoto?.id, pendingPhoto?.phase) {
        try {
            receiptChat?.load(activeChat.value?.id)
            receiptChat?.launchPhotoImport(activeChat.value?.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            receiptChat?.reportError("첨부 문서 대화를 불러오지 못했어요. 다시 대화를 열어 주세요.")
        }
    }
    val historyRetry = remember { mutableStateOf<(() -> Unit)?>(null) }
    val proposedAction = remember { mutableStateOf<AssistantProposedAction?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // On dispose the in-flight question and history load are cancelled.
    DisposableEffect(Unit) {
        onDispose {
            requestJob.value?.cancel()
            historyJob.value?.cancel()
        }
    }
    LaunchedEffect(Unit) {
        refreshAssistantStatus(
            scope, api, statusLoading, statusError, status, sharedSession, configurationVersion, activeChat,
            onAuthenticationRequired, requestJob, historyJob, turns, chatRows, pending, failed, historyOpen,
        )
    }
    LaunchedEffect(userDragging.value) {
        // The view follows new content only when the user is not dragging and the list is already
        // at its end. This is recomputed each time the drag state flips.
        followLatest.value = !userDragging.value && !chatState.canScrollForward
    }
    // Only records of the open chat are shown. With no chat open, only records whose chatId is
    // null match.
    val receiptRecords = receiptChat?.records.orEmpty().filter { it.chatId == activeChat.value?.id }
    val businessRecords = receiptChat?.business?.records.orEmpty().filter { it.chatId == activeChat.value?.id }
    val timeline = buildList {
        turns.value.forEachIndexed { index, turn ->
            val at = runCatching { Instant.parse(turn.reply.dataAsOf).toEpochMilli() }.getOrDefault(index.toLong())
            add(AssistantTimelineItem("turn-${turn.reply.requestId ?: index}", at, turn, null, null, null))
        }
        receiptRecords.forEach { record ->
            record.messages.forEach { item ->
                add(AssistantTimelineItem("receipt-message-${item.id}", item.createdAt, null, record, item, null))
            }
            val last = record.messages.maxOfOrNull { it.createdAt } ?: record.createdAt
            // The action row for a record is placed 1 ms after its newest message, so it sorts
            // directly below that record's messages. A record with no messages uses its own
            // createdAt.
            add(AssistantTimelineItem("receipt-actions-${record.id}", last + 1L, null, record, null, null))
        }
        businessRecords.forEach { record ->
            record.messages.forEach { item ->
                add(AssistantTimelineItem("business-message-${item.id}", item.createdAt, null, null, item, record))
            }
            val last = record.messages.maxOfOrNull { it.createdAt } ?: record.createdAt
            add(AssistantTimelineItem("business-actions-${record.id}", last + 1L, null, null, null, record))
        }
    }.sortedBy { it.at }
    LaunchedEffect(streamingText.value, timeline.size, pending.value?.requestId, receiptBusy) {
        // Waits one frame so the LazyColumn has laid out the new items before totalItemsCount is
        // read. Without it the scroll would aim at the old last row.
        withFrameNanos { }
        if (followLatest.value && chatState.layoutInfo.totalItemsCount > 1) {
            // The target is the second-to-last item, and the Int.MAX_VALUE offset is clamped to
            // the scroll range, so the list scrolls as far down past that item as it can. The size
            // > 1 check keeps the index at zero or above.
            chatState.animateScrollToItem(chatState.layoutInfo.totalItemsCount - 2, Int.MAX_VALUE)
        }
    }
    LaunchedEffect(
        sharedSession?.activeChat?.id,
        sharedSession?.chatRevision,
        pending.value?.requestId,
        historyLoading.value,
        creatingChat.value,
        receiptBusy,
        sharedSession?.requestInFlight,
    ) {
        val sharedChat = sharedSession?.activeChat
        val revision = sharedSession?.chatRevision ?: 0
        // While a receipt operation is busy, only the chat identity is switched and its turns are
        // cleared. History is not loaded now. receiptBusy is a key, so the refresh policy runs
        // again once the operation ends.
        if (receiptBusy && sharedChat != null) {
            if (activeChat.value?.id != sharedChat.id) {
                activeChat.value = sharedChat
                turns.value = emptyList()
            }
        } else if (AssistantChatRefreshPolicy.shouldRefresh(
                sharedChat?.id,
                activeChat.value?.id,
                revision,
                observedSharedRevision.intValue,
                historyLoading.value,
                creatingChat.value,
                pending.value != null,
            )
        ) {
            openAssistantChat(
                receiptBusy, sharedSession, historyController, scope, pending, creatingChat, message, historyLoading,
                historyJob, historyError, historyRetry, api, observedSharedRevision, turns, activeChat,
                olderTurnsCursor, failed, creationFailed, draftChatId, draftQuestion, historyOpen, configurationVersion,
                onAuthenticationRequired, requestJob, chatRows, requireNotNull(sharedChat), true, revision,
            )
        }
    }
    Column(
        Modifier.fillMaxSize().background(AssistantChatBackground).padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        speechError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val canChangeChat = AssistantChatRefreshPolicy.canChangeChat(
            pending.value != null || receiptBusy,
            creatingChat.value,
            sharedSession?.requestInFlight == true,
        )
        // Sending needs a known configuration version or a receipt controller, and no other work
        // in progress. The open chat must also match the current configuration version, unless a
        // receipt review or photo is active or no chat is open.
        val canSend = (configurationVersion.value != null || receiptChat != null) && !receiptBusy &&
            pending.value == null && !creatingChat.value && !historyLoading.value &&
            sharedSession?.requestInFlight != true &&
            (receiptChat?.hasActiveReview == true || receiptChat?.selected != null || activeChat.value == null ||
                activeChat.value?.configurationVersion == configurationVersion.value)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally),
            state = chatState,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            assistantTimelineItems(
                sharedSession, timeline, canChangeChat, historyController, scope, api, onAuthenticationRequired,
                receiptBusy, historyOpen, historyLoading, historyError, historyRetry, chatCursor, chatRows, requestJob,
                historyJob, turns, activeChat, pending, failed, message, creatingChat, olderTurnsCursor, sources,
                draftChatId, draftQuestion, creationFailed, statusLoading, statusError, status, configurationVersion,
                navigate, input, receiptChat, presentationMode, preferences, consentKey, speech, requestSerial,
                streamingText, followUpQuestions, followUpRequestId, followLatest, observedSharedRevision,
                confirmQuestion, consentQuestion, consentChatId, speakingTurn, proposedAction, actionError, uriHandler,
                suggestions, canSend,
            )
        }
        receiptChat?.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            // Retry is offered only for a photo that belongs to this scope and chat and is in the
            // READY phase.
            if (pendingPhoto != null && pendingPhoto.scope == receiptChat.photoScope &&
                pendingPhoto.chatId == activeChat.value?.id && pendingPhoto.phase == ReceiptPhotoPhase.READY
            ) {
                TextButton(onClick = { receiptChat.launchPhotoImport(activeChat.value?.id) }, enabled = !receiptBusy) {
                    Text("다시 불러오기")
                }
            }
        }
        receiptChat?.business?.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val selected = receiptChat?.selected
        if (receiptChat != null && selected != null) {
            Row(
                Modifier.fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ReceiptChatPhoto(selected, Modifier.weight(1f).heightIn(max = 160.dp))
                TextButton(onClick = { receiptChat.removePhoto() }, enabled = !receiptBusy) { Text("사진 빼기") }
            }
        }
        AssistantChatComposer(
            input.value,
            { input.value = it.take(2000) },
            canSend,
            {
                sendAssistantQuestion(
                    receiptBusy, receiptChat, preferences, consentKey, input, pending, creatingChat, historyLoading,
                    sharedSession, presentationMode, historyController, scope, activeChat, configurationVersion,
                    message, requestSerial, failed, streamingText, followUpQuestions, sources, followUpRequestId,
                    followLatest, api, turns, observedSharedRevision, onAuthenticationRequired, requestJob, historyJob,
                    chatRows, historyOpen, statusLoading, statusError, status, draftChatId, draftQuestion,
                    creationFailed, confirmQuestion, consentQuestion, consentChatId,
                )
            },
            onVoiceRequested,
            Modifier.fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally).imePadding(),
            if (receiptChat == null) null else { { receiptPicker() } },
            receiptChat?.selected != null,
        )
        consentQuestion.value?.let { question ->
            ReceiptChatConsentDialog(
                {
                    confirmReceiptConsent(
                        preferences, consentKey, question, consentQuestion, consentChatId, receiptBusy, receiptChat,
                        input, pending, creatingChat, historyLoading, sharedSession, presentationMode,
                        historyController, scope, activeChat, configurationVersion, message, requestSerial, failed,
                        streamingText, followUpQuestions, sources, followUpRequestId, followLatest, api, turns,
                        observedSharedRevision, onAuthenticationRequired, requestJob, historyJob, chatRows,
                        historyOpen, statusLoading, statusError, status, draftChatId, draftQuestion, creationFailed,
                        confirmQuestion,
                    )
                },
                { consentQuestion.value = null },
            )
        }
        confirmQuestion.value?.let { question ->
            AlertDialog(
                onDismissRequest = { confirmQuestion.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        confirmPendingQuestion(
                            question, confirmQuestion, receiptBusy, receiptChat, preferences, consentKey, input,
                            pending, creatingChat, historyLoading, sharedSession, presentationMode, historyController,
                            scope, activeChat, configurationVersion, message, requestSerial, failed, streamingText,
                            followUpQuestions, sources, followUpRequestId, followLatest, api, turns,
                            observedSharedRevision, onAuthenticationRequired, requestJob, historyJob, chatRows,
                            historyOpen, statusLoading, statusError, status, draftChatId, draftQuestion,
                            creationFailed, consentQuestion, consentChatId,
                        )
                    }) { Text("보내기") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        dismissPendingQuestion(
                            question, confirmQuestion, receiptBusy, receiptChat, preferences, consentKey, input,
                            pending, creatingChat, historyLoading, sharedSession, presentationMode, historyController,
                            scope, activeChat, configurationVersion, message, requestSerial, failed, streamingText,
                            followUpQuestions, sources, followUpRequestId, followLatest, api, turns,
                            observedSharedRevision, onAuthenticationRequired, requestJob, historyJob, chatRows,
                            historyOpen, statusLoading, statusError, status, draftChatId, draftQuestion,
                            creationFailed, consentQuestion, consentChatId,
                        )
                    }) { Text("취소") }
                },
                title = { Text("질문 확인") },
                text = { Text("이 질문을 보낼까요?") },
            )
        }
        Text(
            "답은 이 기기에 저장한 장부 기준이에요. 홈택스·은행 자료는 보지 않아요.",
            Modifier.align(Alignment.CenterHorizontally),
            color = textMuted,
            style = figmaText(18, 26),
        )
        sources.value?.let { list ->
            AssistantSourcesDialog(list, { sources.value = null }, { url -> uriHandler.openUri(url) })
        }
        if (historyOpen.value) {
            AssistantHistoryDialog(
                chatRows.value,
                historyLoading.value,
                historyError.value,
                chatCursor.value != null,
                {
                    openAssistantChat(
                        receiptBusy, sharedSession, historyController, scope, pending, creatingChat, message,
                        historyLoading, historyJob, historyError, historyRetry, api, observedSharedRevision, turns,
                        activeChat, olderTurnsCursor, failed, creationFailed, draftChatId, draftQuestion, historyOpen,
                        configurationVersion, onAuthenticationRequired, requestJob, chatRows, it,
                    )
                },
                {
                    // A retry saved by the last failed history action takes precedence over
                    // reloading the chat list.
                    val retry = historyRetry.value
                    if (retry != null) {
                        retry()
                    } else {
                        loadAssistantChats(
                            historyController, scope, historyLoading, historyError, historyRetry, api, chatCursor,
                            chatRows, sharedSession, onAuthenticationRequired, requestJob, historyJob, turns,
                            activeChat, pending, failed, historyOpen,
                        )
                    }
                },
                {
                    loadAssistantChats(
                        historyController, scope, historyLoading, historyError, historyRetry, api, chatCursor,
                        chatRows, sharedSession, onAuthenticationRequired, requestJob, historyJob, turns, activeChat,
                        pending, failed, historyOpen, true,
                    )
                },
                {
                    // The history selection is ended and any load is cancelled before the dialog
                    // closes. historyLoading is reset by hand because a cancelled load does not
                    // reset it here.
                    historyController.beginSelection()
                    historyJob.value?.cancel()
                    historyLoading.value = false
                    historyOpen.value = false
                },
            )
        }
        proposedAction.value?.let { action ->
            AlertDialog(
                onDismissRequest = { proposedAction.value = null },
                confirmButton = {
                    TextButton(onClick = { confirmDraftAction(scope, api, action, actionError) }) { Text("반영") }
                },
                dismissButton = {
                    TextButton(onClick = { discardDraftAction(scope, api, action, proposedAction) }) { Text("취소") }
                },
                title = { Text("초안 확인") },
                text = {
                    Column {
                        Text("기기에 보관된 초안을 확인하고 있습니다.")
                        actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                },
            )
        }
    }
}

@Composable
fun AssistantCandidates(turn: AssistantTurn, navigateToEntity: (DaybookEntitySummary) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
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

@Composable
fun AssistantPresentedAccounts(accounts: List<AccountSummary>) {
    AccountList(accounts)
    // The action button appears only for exactly one account and is always disabled, so it serves
    // as a label.
    if (accounts.size == 1) {
        SmallButton(LedgerPresentationGate.accountActionLabel(accounts), onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
    }
}

internal fun List<AssistantTurn>.updateLast(block: AssistantTurn.() -> AssistantTurn): List<AssistantTurn> {
    // An empty list is returned unchanged rather than throwing on last().
    if (isEmpty()) return this
    return dropLast(1) + (last().block())
}

private fun AssistantProposedAction.requiresAppBrowseForSync() =
    type == "publish_reclassification" || type == "publish_adjustment"

private suspend fun confirmProposedAction(api: DaybookApi, action: AssistantProposedAction, requestId: String): DaybookSummary {
    // A blank receiptId is treated as absent, and the action goes to the bank variant of the call.
    val receipt = action.receiptId.takeIf { it.isNotBlank() }
    return when (action.type) {
        "publish_review_item" -> if (receipt != null) api.confirmReceiptReviewItem(receipt, action.targetId, requestId) else api.confirmBankReviewItem(action.targetId, requestId)
        "publish_reclassification" -> if (receipt != null) api.publishReceiptReclassification(receipt, action.targetId, requestId) else api.publishBankReclassification(action.targetId, requestId)
        "publish_adjustment" -> if (receipt != null) api.publishReceiptAdjustment(receipt, action.targetId, requestId) else api.publishBankAdjustment(action.targetId, requestId)
        else -> error("지원하지 않는 제안입니다.")
    }
}

private fun DaybookSummary.isSyncCurrent(): Boolean {
    // All digits in the first matching value are joined. For example, "남은 0건" gives 0 and "남은 12건"
    // gives 12. A value with no digits gives null, which never counts as current on its own.
    val remaining = values.firstOrNull { it.contains("남은") || it.contains("처리 필요") }
        ?.filter(Char::isDigit)
        ?.toIntOrNull()
    // True when the status says everything is synced, or when the parsed remaining count is 0.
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
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onHistory, enabled = !historyDisabled) {
            Icon(Icons.Outlined.History, "기록", tint = DesignText)
        }
        Text(
            title,
            Modifier.weight(1f),
            textAlign = TextAlign.Center,
            color = DesignText,
            style = figmaText(16, 24, FontWeight.Bold),
            maxLines = if (title == AssistantChatTitle) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onNew, enabled = !newDisabled) {
            Icon(Icons.Outlined.Add, "새 채팅", tint = DesignText)
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, "닫기", tint = DesignText)
        }
    }
}

@Composable
private fun AssistantChatBubble(turn: AssistantTurn, retry: () -> Unit) { DaybookAssistantChatBubble(turn = turn, onRetry = retry) }

internal fun assistantErrorDetail(value: String?): String? {
    // Returns null for null or blank input. Otherwise it returns the whole value, trimmed.
    val detail = value?.substringAfter("details=:")?.takeIf { it.isNotBlank() }
    return value?.trim()?.takeIf(String::isNotBlank) ?: detail?.trim()?.takeIf(String::isNotBlank)
}

/**
 * For example, code 500 with body " timeout " gives "요청 실패 HTTP 500: timeout". The body is trimmed
 * and cut to 1000 characters, and an empty body leaves out the colon.
 */
internal fun assistantErrorDiagnostic(code: Int, body: String): String = buildString {
    append("요청 실패 HTTP ").append(code)
    val detail = body.trim().take(1000)
    if (detail.isNotEmpty()) {
        append(": ").append(detail)
    }
}
