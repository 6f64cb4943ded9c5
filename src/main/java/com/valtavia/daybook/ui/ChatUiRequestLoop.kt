/*
 * Runs a coroutine loop that carries out UI actions queued by the chat assistant: logging out,
 * showing credits, navigating, marking notices read, attaching documents and sharing exports. Each
 * channel item is only a wake-up signal, and every pass rereads the pending requests from local
 * data and handles them in order. A request is marked DISPATCHING before its side effect and
 * COMPLETED after it. A stuck or failed request is therefore handed to recoveringChatUi and halts
 * the pass instead of being repeated.
 */
package com.valtavia.daybook.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.screens.ExtraScreenNavigation
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.OnelCreditsController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun runChatUiRequests(
    chatUiRequests: Channel<JSONObject>,
    localData: LocalDataApi,
    assistantSharedSession: AssistantSharedSessionState,
    api: DaybookApi,
    loggedOut: () -> Unit,
    chatCreditsController: OnelCreditsController?,
    extraNavigation: ExtraScreenNavigation,
    context: Context,
    receiptChat: ReceiptChatController,
    recoveringChatUi: MutableState<JSONObject?>,
    assistantMode: AssistantMode,
    assistantPreferences: SharedPreferences,
    restored: RestoredUser,
    assistantModeName: MutableState<String>,
    showChatCredits: MutableState<Boolean>,
    currentMarkNoticesRead: State<(Set<String>) -> Unit>,
    currentReadNoticeIds: State<Set<String>>,
    settingsChatRequest: MutableState<String?>,
    entry: LedgerEntryState,
    database: LedgerDatabase,
    repository: LedgerRepository,
    navigation: DaybookNavigationState,
    extraScreen: MutableState<String?>,
) {
    // Queues one empty signal so the first pass runs at once and picks up requests already pending
    // before any new signal arrives.
    chatUiRequests.trySend(JSONObject())
    for (tick in chatUiRequests) {
        // A request left in DISPATCHING or a failed request ends this pass until the next signal.
        for (request in localData.pendingChatUiRequests()) {
            // DISPATCHING here means an earlier dispatch began but never reached COMPLETED, so the
            // request is exposed for recovery rather than run a second time.
            if (request.getString("status") == "DISPATCHING") {
                recoveringChatUi.value = request
                break
            }
            val payload = request.getJSONObject("payload")
            val requestId = request.getString("request_id")
            try {
                // snapshotFlow emits the current value first, so this returns at once when no
                // assistant request is in flight, and otherwise suspends until one finishes.
                snapshotFlow { assistantSharedSession.requestInFlight }.first { !it }
                // Marked before any side effect, so if the action fails or the process dies, the
                // next pass stops at this request instead of repeating a logout or share.
                localData.markChatUiRequest(requestId, "DISPATCHING")
                when (payload.getString("type")) {
                    "LOGOUT" -> if (api.logout()) {
                        // The request is recorded as done before the loggedOut callback runs. A
                        // false result from logout throws, which sends the request to the catch
                        // block below.
                        localData.markChatUiRequest(requestId, "COMPLETED")
                        loggedOut()
                    } else {
                        error("서버에서 로그아웃을 확인하지 못했습니다. 다시 시도해 주세요.")
                    }
                    "ONEL_CREDITS" -> {
                        // A missing controller throws, so the request goes to recovery instead of
                        // showing an empty credits view.
                        chatCreditsController ?: error("크레딧 상태를 준비하지 못했습니다.")
                        showChatCredits.value = true
                        localData.markChatUiRequest(requestId, "COMPLETED")
                    }
                    "NAVIGATE" -> {
                        when (val screen = payload.getString("screen")) {
                            "NOTIFICATIONS" -> extraNavigation.onNotifications()
                            "EVIDENCE" -> extraNavigation.onEvidence()
                            else -> if (screen.startsWith("SETTINGS_")) {
                                // For example, "SETTINGS_PROFILE" becomes "PROFILE|<random UUID>".
                                // The random suffix makes every value distinct, so asking twice
                                // for the same section still changes the state.
                                settingsChatRequest.value = "${screen.removePrefix("SETTINGS_")}|${UUID.randomUUID()}"
                                navigateTo(entry, navigation, extraScreen, assistantMode, assistantPreferences, restored, assistantModeName, Page.SETTINGS)
                            } else (Page.entries.firstOrNull { it.name == screen })?.let {
                                navigateTo(entry, navigation, extraScreen, assistantMode, assistantPreferences, restored, assistantModeName, it)
                            }
                        }
                        // Screen names that match no Page are still completed, so they never block
                        // the queue.
                        localData.markChatUiRequest(requestId, "COMPLETED")
                    }
                    "NOTICES_READ" -> {
                        // Set plus list yields a set, so repeated ids collapse. For example, {"a"}
                        // plus ["a","b"] gives {"a","b"}.
                        currentMarkNoticesRead.value(
                            currentReadNoticeIds.value + payload.getJSONArray("ids").let { ids ->
                                (0 until ids.length()).map { ids.getString(it) }
                            }
                        )
                        localData.markChatUiRequest(requestId, "COMPLETED")
                    }
                    "ATTACH" -> {
                        // The chat id comes from the request itself, not its payload. The chat is
                        // reloaded only when a different chat is active.
                        val chatId = request.getString("chat_id")
                        if (assistantSharedSession.activeChat?.id != chatId) {
                            val detail = api.assistantChat(chatId)
                            assistantSharedSession.clearTransient()
                            assistantSharedSession.activeChat = detail.chat
                            assistantSharedSession.replaceConversation(chatId, detail.turns)
                            // Bumping chatRevision follows the conversation replacement, so
                            // observers see the new revision only after the turns are in place.
                            assistantSharedSession.chatRevision++
                        }
                        selectAssistantMode(assistantMode, assistantPreferences, restored, assistantModeName, AssistantMode.CHAT)
                        assistantSharedSession.documentPickerChatId = chatId
                        // This branch never marks the request completed. Its id is left in
                        // documentPickerRequest with the chat id.
                        assistantSharedSession.documentPickerRequest = requestId
                    }
                    "TAX_PDF", "EXPORT" -> {
                        val format = if (payload.getString("type") == "TAX_PDF") "PDF" else payload.getString("format")
                        // EXPORT accepts only PDF, CSV or XLSX. Any other format throws
                        // IllegalArgumentException, which the catch below reports.
                        require(format in setOf("PDF", "CSV", "XLSX")) { "지원하지 않는 내보내기 형식입니다." }
                        // The export file is built on the IO dispatcher so the loop's own context
                        // is not blocked.
                        val uri = withContext(Dispatchers.IO) { ExportShareFile(payload, database, context, repository, format).build() }
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = if (format == "PDF") "application/pdf" else if (format == "XLSX") "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" else "text/csv"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Grants the app that receives the share read access to the exported
                            // file's URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }, "파일 공유"))
                        localData.markChatUiRequest(requestId, "COMPLETED")
                    }
                    else -> localData.markChatUiRequest(requestId, "COMPLETED")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of reporting
                // the cancellation as a failed request.
                throw error
            } catch (error: Throwable) {
                recoveringChatUi.value = request
                receiptChat.reportError(error.message ?: "요청한 작업을 열지 못했습니다. 다시 시도해 주세요.")
                // No status update happens here, so a request that failed after being marked stays
                // DISPATCHING and halts later passes at the check above.
                break
            }
        }
    }
}
