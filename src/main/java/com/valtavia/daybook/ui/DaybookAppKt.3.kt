/*
 * Glue code for the signed-in daybook screen. Assistant tool edits run as coroutines: a busy flag
 * blocks overlapping calls, and each result goes out on a shared feedback channel as a
 * ToolEditOutcome. Notice and settings handlers clear the notice, dismiss the open dialog and then
 * call navigateTo, so the dialog is gone before the page changes. The composable adapters read
 * each State's value, wrap MutableStates in remembered lambdas, and hand plain values and stable
 * callbacks to LedgerSheet, AssistantModeShell and PageContent. The same busy flag, notice and
 * modeState objects are passed down through these helpers rather than copied.
 */
package com.valtavia.daybook.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.data.PendingChangeEntity
import com.valtavia.daybook.data.ReceiptAttachmentRepository
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.data.SyncStateEntity
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataApi
import com.valtavia.daybook.network.RestoredUser
import com.valtavia.daybook.security.DeviceKeyStore
import com.valtavia.daybook.security.SecureSessionStore
import com.valtavia.daybook.security.WriteAccess
import com.valtavia.daybook.sync.SyncCoordinator
import com.valtavia.daybook.ui.assistant.AssistantMode
import com.valtavia.daybook.ui.assistant.AssistantModeShell
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.screens.IncomeTaxFormWorkspaceState
import com.valtavia.daybook.ui.screens.JoytaxVatPreviewState
import com.valtavia.daybook.ui.screens.LedgerEntryState
import com.valtavia.daybook.ui.screens.LedgerNoticeCategory
import com.valtavia.daybook.ui.screens.LedgerSheet
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.screens.TaxFormWorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Fire-and-forget: the launched Job is dropped, so the caller cannot cancel or await this call.
 * Exceptions from runToolCall surface in this scope.
 */
private fun CoroutineScope.launchToolCall(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    launch {
        runToolCall(api, payload, editedFeedback, busy)
    }
}

private fun CoroutineScope.launchToolCallRetry(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    launch {
        runToolCallRetry(api, payload, editedFeedback, busy)
    }
}

/**
 * Sends the "change" object to requestChange at most twice. The first failure is swallowed by
 * runCatching and the identical request is made again. A second failure propagates after finally
 * resets busy, and nothing is sent on the channel. If busy is already true the call returns at
 * once and sends nothing.
 */
private suspend fun runToolCall(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true
    try {
        val changeId =
            runCatching {
                // The nested object is re-parsed from its string form, so requestChange receives a
                // separate JSONObject rather than the one inside payload.
                api.requestChange(JSONObject(payload.getJSONObject("change").toString()))
            }.getOrElse {
                api.requestChange(JSONObject(payload.getJSONObject("change").toString()))
            }
        // shop_id is read only after a change id exists. A payload without it throws here even
        // though the change was already requested.
        editedFeedback.send(ToolEditOutcome(payload.getString("shop_id"), changeId))
    } finally {
        // Resetting in finally keeps a failed or cancelled call from leaving the flag stuck at
        // true, which would block every later call.
        busy.value = false
    }
}

/**
 * Makes one attempt with no retry, and passes the payload's "change" object to requestChange.
 * The busy guard and the finally reset work as in runToolCall.
 */
private suspend fun runToolCallRetry(
    api: LocalDataApi,
    payload: JSONObject,
    editedFeedback: Channel<Any>,
    busy: MutableState<Boolean>,
) {
    if (busy.value) return
    busy.value = true
    try {
        editedFeedback.send(
            ToolEditOutcome(
                payload.getString("shop_id"),
                api.requestChange(JSONObject(payload.getJSONObject("change").toString())),
            )
        )
    } finally {
        busy.value = false
    }
}
/**
 * Like the tool-call launchers, these return nothing. Any busy guarding is left to syncNow and
 * logout.
 */
private fun CoroutineScope.launchSync(
    syncBusy: MutableState<Boolean>,
    coordinator: SyncCoordinator,
    secureStore: SecureSessionStore,
    setNotice: (String?) -> Unit,
) {
    launch {
        syncNow(syncBusy, coordinator, secureStore, setNotice)
    }
}

private fun CoroutineScope.launchLogout(
    logoutBusy: MutableState<Boolean>,
    authApi: DaybookApi,
    clearSessionState: () -> Unit,
) {
    launch {
        logout(logoutBusy, authApi, clearSessionState)
    }
}

