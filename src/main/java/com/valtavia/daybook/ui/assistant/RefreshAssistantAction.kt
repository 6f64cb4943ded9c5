/*
 * Launches a fetch of an assistant draft's latest server state and maps it onto UI state: a saved
 * message, a refreshed draft or an error. The local ledger is searched for a matching commit using
 * a snapshot taken when the response arrives. The loading flag stays raised for the whole request.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.DaybookApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DaybookApi,
    proposed: AssistantProposedAction,
    repository: LedgerRepository,
    commitSnapshot: () -> AssistantActionCommitSnapshot,
    savedMessage: MutableState<String?>,
    fresh: MutableState<AssistantProposedAction?>,
    onAuthenticationRequired: (String) -> Unit,
) {
    scope.launch {
        loading.value = true
        error.value = null
        runCatching {
            api.fetchLatestAssistantAction(
                taskId = proposed.taskId,
                messageId = proposed.messageId,
                confirmationId = proposed.confirmationId,
            )
        }.onSuccess { synced ->
            val localReceipt = repository.findSyncedAssistantCommit(
                proposed,
                commitSnapshot(),
            )
            // Order matters here. A local match wins for SYNCED or CONFIRMED. SYNCED without a
            // match still reports a fresh save, while CONFIRMED without one falls to the else
            // branch.
            when {
                localReceipt != null && (synced.status == "SYNCED" || synced.status == "CONFIRMED") -> {
                    savedMessage.value = AssistantActionReviewPolicy.commitSuccessMessage(alreadyCommitted = true)
                }
                synced.status == "SYNCED" -> {
                    savedMessage.value = AssistantActionReviewPolicy.commitSuccessMessage(alreadyCommitted = false)
                }
                synced.status == "PROPOSED" -> {
                    // Keeps the review version held locally, so only the other server fields are
                    // refreshed.
                    fresh.value = synced.copy(reviewVersion = proposed.reviewVersion)
                }
                else -> {
                    // REVIEWING reaches here and yields null, which leaves the error cleared.
                    // EXPIRED and CANCELLED give their retry text, and CONFIRMED without a local
                    // match points the user to the ledger.
                    error.value = AssistantActionReviewPolicy.serverStatusMessage(
                        status = synced.status,
                        localReceiptMatches = false,
                    )
                }
            }
        }.onFailure {
            if (!notifyAssistantAuthFailure(onAuthenticationRequired, it)) {
                error.value = "초안 상태를 확인하지 못했습니다."
            }
        }
        loading.value = false
    }
}
