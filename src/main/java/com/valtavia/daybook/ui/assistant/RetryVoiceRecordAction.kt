package com.valtavia.daybook.ui.assistant

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtavia.daybook.data.AssistantActionCommitSnapshot
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.voice.StreamingSpeechController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class RetryVoiceRecordAction(
    private val sharedSession: AssistantSharedSessionState,
    private val voiceInputAvailable: State<Boolean>,
    private val scope: CoroutineScope,
    private val busyDelegate: MutableState<Boolean>,
    private val inputBusyDelegate: MutableState<Boolean>,
    private val requestAttemptDelegate: MutableIntState,
    private val stateDelegate: MutableState<VoiceState>,
    private val api: DaybookApi,
    private val controller: StreamingSpeechController,
    private val autoListenCoordinator: VoiceAutoListenCoordinator,
    private val savingVoiceRecordDelegate: MutableState<Boolean>,
    private val detailDelegate: MutableState<String>,
    private val currentCommitSnapshot: State<() -> AssistantActionCommitSnapshot?>,
    private val serverNoticeAcceptedDelegate: MutableState<Boolean>,
    private val currentCanWrite: State<Boolean>,
    private val repository: LedgerRepository,
    private val userStoppedSpeechDelegate: MutableState<Boolean>,
    private val serverVoiceAvailableDelegate: MutableState<Boolean>,
    private val onAuthenticationRequired: (String) -> Unit,
    private val requestJobDelegate: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        retryVoiceRecord(
            sharedSession,
            voiceInputAvailable,
            scope,
            busyDelegate,
            inputBusyDelegate,
            requestAttemptDelegate,
            stateDelegate,
            api,
            controller,
            autoListenCoordinator,
            savingVoiceRecordDelegate,
            detailDelegate,
            currentCommitSnapshot,
            serverNoticeAcceptedDelegate,
            currentCanWrite,
            repository,
            userStoppedSpeechDelegate,
            serverVoiceAvailableDelegate,
            onAuthenticationRequired,
            requestJobDelegate,
        )
    }
}
