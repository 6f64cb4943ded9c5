package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.newestAssistantConfigurationVersion
import com.valtavia.daybook.network.UserSessionRetryPolicy
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ChatDocumentKind
import com.valtavia.daybook.voice.ChatAnswerSpeech
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun assistantScreenLambda1(state: MutableState<String>): String = state.value

private fun assistantScreenLambda4(state: MutableState<String>): String = state.value

// Stops speech when the screen's lifecycle owner stops, and on disposal.
private fun DisposableEffectScope.assistantScreenLambda7(
    owner: LifecycleOwner,
    speech: ChatAnswerSpeech,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            speech.stop()
        }
    }
    owner.lifecycle.addObserver(observer)
    // The observer is removed on disposal so the lifecycle owner stops holding this speech
    // instance.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        // Speech is stopped here as well, since the effect can leave composition without an
        // ON_STOP event.
        speech.stop()
    }
}

private fun assistantScreenLambda10(state: MutableState<String>): String = state.value

private fun assistantScreenLambda13(state: MutableState<List<AssistantTurn>>): List<AssistantTurn> = state.value

private fun assistantScreenLambda16(state: MutableState<AssistantStatus?>): AssistantStatus? = state.value

private fun assistantScreenLambda19(state: MutableState<Int?>): Int? = state.value

private fun assistantScreenLambda22(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda25(state: MutableState<String?>): String? = state.value

private fun assistantScreenLambda28(state: MutableIntState): Int = state.intValue

internal fun assistantScreenLambda31(state: MutableState<AssistantQueryRequest?>): AssistantQueryRequest? = state.value

private fun assistantScreenLambda34(state: MutableState<AssistantQueryRequest?>): AssistantQueryRequest? = state.value

private fun assistantScreenLambda37(state: MutableState<String>): String = state.value

internal fun assistantScreenLambda40(state: MutableState<Job?>): Job? = state.value

internal fun assistantScreenLambda43(state: MutableState<Job?>): Job? = state.value

internal fun assistantScreenLambda47(state: MutableState<Int>): Int = state.value

private fun assistantScreenLambda48(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun assistantScreenLambda50(state: MutableState<String>): String = state.value

private fun assistantScreenLambda53(state: MutableState<List<AssistantSource>>): List<AssistantSource> = state.value

private fun assistantScreenLambda56(state: MutableState<String>): String = state.value

private fun assistantScreenLambda59(state: MutableState<List<AssistantSource>>): List<AssistantSource> = state.value

private fun assistantScreenLambda62(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda63(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda65(state: MutableState<AssistantChatSummary?>): AssistantChatSummary? = state.value

private fun assistantScreenLambda68(state: MutableState<String>): String = state.value

private fun assistantScreenLambda71(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda72(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda74(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda77(state: MutableState<String>): String = state.value

private fun assistantScreenLambda80(state: MutableState<List<AssistantChatSummary>>): List<AssistantChatSummary> = state.value

private fun assistantScreenLambda83(state: MutableState<String>): String = state.value

private fun assistantScreenLambda86(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda89(state: MutableState<Boolean>): Boolean = state.value

private fun assistantScreenLambda90(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun assistantScreenLambda92(state: MutableState<String>): String = state.value

private fun assistantScreenLambda95(state: MutableState<String>): String = state.value

private fun assistantScreenLambda99(state: MutableState<String>): String = state.value

private fun assistantScreenLambda102(state: MutableState<ChatDocumentKind?>): ChatDocumentKind? = state.value

private fun assistantScreenLambda105(state: MutableState<String>): String = state.value

private fun assistantScreenLambda112(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun assistantScreenLambda115(state: MutableState<AssistantProposedAction?>): AssistantProposedAction? = state.value

private fun assistantScreenLambda118(state: MutableState<String>): String = state.value

// Keeps the newest configuration version; an active chat from another version drops the shared transient state.
private fun assistantScreenAcceptConfigurationVersion(
    sharedSession: AssistantSharedSessionState?,
    configurationVersion: MutableState<Int?>,
    activeChat: MutableState<AssistantChatSummary?>,
    version: Int,
) {
    assistantScreenLambda20(
        configurationVersion,
        newestAssistantConfigurationVersion(assistantScreenLambda19(configurationVersion), version),
    )
    // With no active chat there is nothing to check, so the version is stored and the session is
    // left as is.
    if (assistantScreenLambda65(activeChat) != null) {
        val summary = assistantScreenLambda65(activeChat)
        // This compares against the stored value after the update, not the raw server version, so
        // the chat is checked against the newest version seen so far.
        if (summary?.configurationVersion != assistantScreenLambda19(configurationVersion)) {
            // Only a mismatch clears the transient state; an active chat on the current version
            // keeps its pending clarification.
            sharedSession?.clearTransient()
        }
    }
}

private fun assistantScreenSelectActiveChat(
    sharedSession: AssistantSharedSessionState?,
    activeChat: MutableState<AssistantChatSummary?>,
    summary: AssistantChatSummary?,
) {
    assistantScreenLambda66(activeChat, summary)
    // The local state and the shared session are written together so both hold the same chat.
    sharedSession?.activeChat = summary
}

// Resets the conversation when the error means the user has to sign in again; returns whether it did.
private fun assistantScreenClearForAuthentication(
    sharedSession: AssistantSharedSessionState?,
    onAuthenticationRequired: (String) -> Unit,
    requestJob: MutableState<Job?>,
    historyJob: MutableState<Job?>,
    turns: MutableState<List<AssistantTurn>>,
    chatRows: MutableState<List<AssistantChatSummary>>,
    activeChat: MutableState<AssistantChatSummary?>,
    pending: MutableState<AssistantQueryRequest?>,
    failed: MutableState<AssistantQueryRequest?>,
    historyOpen: MutableState<Boolean>,
    error: Throwable,
): Boolean {
    val apiError = error as? ApiException
    // The session-level errors always reset; an ApiException resets only when
    // UserSessionRetryPolicy decides so from its status and code.
    val shouldClear = error is UserAuthenticationRequired || error is UserSessionRejected ||
        (apiError != null && UserSessionRetryPolicy.shouldClear(apiError.status, apiError.code))
    if (shouldClear) {
        // Both jobs are cancelled before the lists are emptied, so a request or history load still
        // running is stopped before the reset state is set.
        assistantScreenLambda40(requestJob)?.cancel()
        assistantScreenLambda43(historyJob)?.cancel()
        assistantScreenLambda14(turns, emptyList())
        assistantScreenLambda81(chatRows, emptyList())
        // This goes through the select helper so the shared session's active chat is cleared along
        // with the local one.
        assistantScreenSelectActiveChat(sharedSession, activeChat, null)
        // All four clarification fields are cleared together, so no question is left tied to a
        // chat or request that no longer exists.
        sharedSession?.pendingClarificationQuestion = null
        sharedSession?.pendingClarificationField = null
        sharedSession?.pendingClarificationChatId = null
        sharedSession?.pendingClarificationRequestId = null
        // The request job was just cancelled, so the shared flag is lowered here.
        sharedSession?.requestInFlight = false
        assistantScreenLambda32(pending, null)
        assistantScreenLambda35(failed, null)
        assistantScreenLambda72(historyOpen, false)
        onAuthenticationRequired("로그인 상태가 바뀌었습니다. 다시 로그인해 주세요.")
    }
    // False tells the caller the error was not about authentication and is left for it to report.
    return shouldClear
}

internal fun assistantScreenRefreshStatus(
    scope: CoroutineScope,
    api: DaybookApi,
    statusLoading: MutableState<Boolean>,
    statusError: MutableState<String?>,
    status: MutableState<AssistantStatus?>,
    sharedSession: AssistantSharedSessionState?,
    configurationVersion: MutableState<Int?>,
    activeChat: MutableState<AssistantChatSummary?>,
    onAuthenticationRequired: (String) -> Unit,
    requestJob: MutableState<Job?>,
    historyJob: MutableState<Job?>,
    turns: MutableState<List<AssistantTurn>>,
    chatRows: MutableState<List<AssistantChatSummary>>,
    pending: MutableState<AssistantQueryRequest?>,
    failed: MutableState<AssistantQueryRequest?>,
    historyOpen: MutableState<Boolean>,
) {
    scope.launch {
        // Loading is raised and any old error is cleared at the start, so a retry does not keep
        // showing the previous failure.
        assistantScreenLambda23(statusLoading, true)
        assistantScreenLambda26(statusError, null)
        try {
            val result = api.assistantStatus()
            assistantScreenLambda17(status, result)
            // The version check runs after the status is stored, so the screen has the new status
            // even if the chat's transient state is then dropped.
            assistantScreenAcceptConfigurationVersion(
                sharedSession,
                configurationVersion,
                activeChat,
                result.configurationVersion,
            )
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the Throwable catch below, or a cancelled
            // refresh would show a status error or even trigger a sign-out reset.
            throw e
        } catch (e: Throwable) {
            // The status error is shown only when no reset happened; after a reset the user has
            // already been sent to sign in.
            if (!assistantScreenClearForAuthentication(
                    sharedSession,
                    onAuthenticationRequired,
                    requestJob,
                    historyJob,
                    turns,
                    chatRows,
                    activeChat,
                    pending,
                    failed,
                    historyOpen,
                    e,
                )
            ) {
                assistantScreenLambda26(
                    statusError,
                    "도우미 연결 상태를 확인하지 못했습니다. 기본 질문은 인터넷 연결 후 다시 시도해 주세요.",
                )
            }
        } finally {
            // Loading is lowered on success, on failure and on cancellation alike.
            assistantScreenLambda23(statusLoading, false)
        }
    }
}
