/*
 * Lets the user switch among assistant modes and runs a voice conversation. AssistantModeShell
 * shows the chat surface or the voice conversation, depending on the mode, and owns the dialogs
 * for the voice notice, memory, action review and sign-in. VoiceModeSession keeps the voice state
 * as Compose state and moves each turn through recording, transcription, the assistant query,
 * spoken playback and an optional automatic reopening of the microphone. The shell gives the
 * session its inputs: notice acceptance, microphone permission, touch exploration, the current
 * mode and the lifecycle's foreground. Attempt counters tie each coroutine to the tap that started
 * it, so late results from cancelled work are dropped.
 */
package com.valtavia.daybook.ui.assistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.onelCreditErrorMessage
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.screens.SheetAction
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.voice.ServerVoiceRecorder
import com.valtavia.daybook.voice.StreamingSpeechController
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The chat screen the CHAT mode shows, with AssistantScreen's parameters: api, navigate,
 * onAuthenticationRequired, sharedSession, presentationMode, active, onVoiceRequested, receiptChat.
 */
internal typealias AssistantChatSurface = @Composable (
    DaybookApi,
    (Page) -> Unit,
    (String) -> Unit,
    AssistantSharedSessionState?,
    AssistantPresentationMode,
    Boolean,
    (() -> Unit)?,
    ReceiptChatController?,
) -> Unit

/**
 * Hosts the assistant modes: CHAT shows [chatSurface], VOICE shows VoiceConversationContent over
 * the voice pipeline, and MANUAL shows neither. A proposed action that sharedSession asks to review
 * opens AssistantActionReviewDialog in either mode.
 */
@Composable
internal fun AssistantModeShell(
    api: DaybookApi,
    navigate: (Page) -> Unit,
    manualAction: (SheetAction) -> Unit,
    assistantMode: AssistantMode,
    sharedSession: AssistantSharedSessionState,
    repository: LedgerRepository,
    documentEntryAvailable: Boolean,
    userId: String,
    receiptDashboardIsActive: () -> Boolean,
    selectMode: (AssistantMode) -> Unit,
    receiptChat: ReceiptChatController,
    chatSurface: AssistantChatSurface = { _, _, _, _, _, _, _, _ -> },
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // This private preferences file holds only the per-user notice acceptance, under noticeKey.
    val preferences = remember(context) { context.getSharedPreferences("assistant_mode", Context.MODE_PRIVATE) }
    var authenticationMessage by remember { mutableStateOf<String?>(null) }
    // Every child gets this callback: the chat surface, the session, the memory dialog and the
    // review dialog. It only stores the message, and the dialog at the end of this function shows
    // it.
    val onAuthenticationRequired: (String) -> Unit = { message -> authenticationMessage = message }
    // The session is rebuilt with a new recorder and controller when api, repository or
    // sharedSession changes. The DisposableEffect is keyed on the session, so it closes the old
    // session's recorder and controller.
    val session = remember(api, repository, sharedSession) {
        VoiceModeSession(context, api, repository, sharedSession, scope) { onAuthenticationRequired(it) }
    }
    var noticeOpen by remember { mutableStateOf(false) }
    var memoryOpen by remember { mutableStateOf(false) }
    // Marks that the permission prompt came from a microphone tap. The launcher result can then
    // continue into listening. It is reset on every result.
    var permissionRequested by remember { mutableStateOf(false) }
    // The key includes the user id, so one user's acceptance never counts for another user who
    // signs in on the same device.
    val noticeKey = "voice_server_notice_$userId"
    // These values are read once per session or user change, not on every recomposition. Later
    // changes reach the session only through the permission result or the notice button.
    LaunchedEffect(session, userId) {
        session.serverNoticeAccepted = preferences.getBoolean(noticeKey, false)
        session.microphoneGranted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // A missing AccessibilityManager counts as false. When true,
        // shouldAutoStartListeningAfterSpeech receives it as spokenAccessibilityActive.
        session.spokenAccessibilityActive =
            context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        session.microphoneGranted = granted
        // The policy decides from the state before the result whether the granted permission
        // should go straight into listening. For example, it receives the active and foreground
        // flags, so leaving the mode while the prompt was open can stop the start.
        val start = VoiceConversationPolicy.shouldStartAfterPermission(permissionRequested, session.active, session.foreground, granted)
        permissionRequested = false
        if (start) {
            // IDLE is needed first because session.onMicrophone sends REQUESTING_PERMISSION to
            // cancelVoiceInput. From IDLE, it reaches the branch that checks canStartListening and
            // starts the recorder.
            session.state = VoiceState.IDLE
            session.onMicrophone()
        } else if (!granted) {
            session.state = VoiceState.ERROR
            session.detail = "마이크 권한이 꺼져 있습니다. 앱 설정에서 마이크 권한을 허용한 뒤 다시 시도해 주세요."
        }
    }
    // A tap first asks for the notice and the microphone permission where they are missing.
    val onMicrophone = {
        val starting = session.state in setOf(VoiceState.IDLE, VoiceState.ERROR, VoiceState.STOPPED)
        when {
            // The notice comes before the permission. A first tap by a new user opens the notice,
            // the notice's confirm calls this lambda again, and that second pass asks for the
            // microphone.
            starting && !session.serverNoticeAccepted -> noticeOpen = true
            // Only the starting states ask. In LISTENING, SPEAKING, THINKING or PREPARING, a tap
            // goes straight to session.onMicrophone, which stops or cancels.
            starting && !session.microphoneGranted -> {
                permissionRequested = true
                // REQUESTING_PERMISSION shows the cancel label while the system prompt is open. A
                // second tap then cancels silently through cancelVoiceInput.
                session.state = VoiceState.REQUESTING_PERMISSION
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
            else -> session.onMicrophone()
        }
    }

    // Reruns on every mode change. updateActive returns early when the flag is unchanged, so a
    // rerun with the same mode stops nothing.
    LaunchedEffect(session, assistantMode) {
        session.updateActive(AssistantModePolicy.exposesSurface(assistantMode, AssistantMode.VOICE))
        if (session.active) {
            // The availability call runs each time the voice mode becomes shown.
            // serverVoiceAvailable stays false until the call returns, so an early tap gets the
            // "unavailable" error. A failure also counts as unavailable and may open the sign-in
            // dialog.
            session.serverVoiceAvailable = runCatching { api.voiceTranscriptionStatus().available }
                .onFailure { notifyAssistantAuthFailure(onAuthenticationRequired, it) }
                .getOrDefault(false)
        }
    }
    // A transcript waits here until no request runs, then goes to the assistant.
    LaunchedEffect(session, session.pendingVoiceQuestion, session.busy, session.inputBusy) {
        // busy and inputBusy are keys, so the effect reruns when a running transcription or
        // request clears its flag. A question that arrived meanwhile is then sent. While anything
        // runs, submitPendingQuestion returns without change.
        session.submitPendingQuestion()
    }
    // ON_START and ON_STOP become the session's foreground flag, which blocks recording and
    // transcription while the app is in the background.
    DisposableEffect(lifecycleOwner, session) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> session.onForegroundChanged(true)
                Lifecycle.Event.ON_STOP -> session.onForegroundChanged(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Input is cancelled before the recorder and the speech controller are closed, so no
            // callback from a running recording reaches a closed session.
            session.cancelVoiceInput(false)
            session.recorder.close()
            session.controller.close()
        }
    }

    when {
        AssistantModePolicy.exposesSurface(assistantMode, AssistantMode.CHAT) -> Column(Modifier.fillMaxSize()) {
            // The memory button is disabled while a shared request, whether from chat or voice, is
            // running.
            AssistantMemoryButton(!sharedSession.requestInFlight, { memoryOpen = true }, Modifier.align(Alignment.End))
            // The chat surface counts as active only while the receipt dashboard is not. The voice
            // callback switches the mode. receiptChat is passed as null when document entry is
            // unavailable.
            chatSurface(
                api,
                navigate,
                onAuthenticationRequired,
                sharedSession,
                AssistantPresentationMode.CHAT,
                !receiptDashboardIsActive(),
                { selectMode(AssistantMode.VOICE) },
                receiptChat.takeIf { documentEntryAvailable },
            )
        }
        AssistantModePolicy.exposesSurface(assistantMode, AssistantMode.VOICE) -> {
            val latest = sharedSession.voiceReply
            // Only the first proposed action is considered, and only when it is not voice-direct.
            // Voice-direct actions are saved by saveVoiceRecord instead of being reviewed here.
            val reviewAction = latest?.proposedActions?.firstOrNull()
                ?.takeIf { !it.authorization.isVoiceDirectAction() }
            // enabled turns off only while a voice record is being saved. controlsEnabled also
            // turns off during transcription and during an assistant request.
            VoiceConversationContent(
                state = session.state,
                transcript = sharedSession.voiceTranscript,
                turns = sharedSession.conversationTurns,
                detail = session.detail.takeIf { it.isNotBlank() },
                enabled = !session.savingVoiceRecord,
                controlsEnabled = !session.busy && !session.inputBusy,
                stateAnnouncement = voiceTurnLabel(session.state),
                actionLabel = when (session.state) {
                    // Each label matches what session.onMicrophone does in that state. LISTENING
                    // stops and submits the recording, and SPEAKING stops playback.
                    VoiceState.LISTENING -> "말하기 끝내기"
                    VoiceState.SPEAKING -> "답변 멈추기"
                    // In these three states a tap cancels: THINKING cancels the request, and the
                    // other two cancel voice input.
                    VoiceState.THINKING, VoiceState.PREPARING, VoiceState.REQUESTING_PERMISSION -> "취소"
                    else -> "말하기 시작"
                },
                inputLevel = session.voiceInputLevel,
                playbackLevel = session.playbackLevel,
                motionEnabled = true,
                onMicrophone = onMicrophone,
                onMemory = { memoryOpen = true },
                onExample = { example ->
                    sharedSession.voiceTranscript = example
                    session.pendingVoiceQuestion = example
                },
                reviewContent = {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (reviewAction != null) {
                            Button(
                                onClick = { sharedSession.reviewRequestedAction = reviewAction },
                                modifier = Modifier.heightIn(min = 56.dp),
                            ) { Text("내용 확인", style = figmaText(24, 32, FontWeight.Bold)) }
                        }
                        // Shown when a voice-direct record failed to save and stayed pending. The
                        // button is hidden while a request runs.
                        if (sharedSession.pendingVoiceRecord != null && !session.busy) {
                            OutlinedButton(
                                onClick = { session.retryVoiceRecord() },
                                enabled = !session.savingVoiceRecord,
                                modifier = Modifier.heightIn(min = 56.dp),
                            ) { Text("같은 기록으로 다시 확인", style = figmaText(24, 32, FontWeight.Bold)) }
                        }
                        TextButton(onClick = { selectMode(AssistantMode.CHAT) }) {
                            Text("말하기 어려우면 질문을 입력하세요")
                        }
                    }
                },
            )
        }
    }

    // Confirming closes the dialog, stores the acceptance for this user, updates the session, and
    // then repeats the tap. The tap then moves on to the permission check or to listening.
    // Cancelling stores nothing, so the next tap shows the notice again.
    if (noticeOpen) {
        AlertDialog(
            onDismissRequest = { noticeOpen = false },
            title = { Text("음성 전송 안내") },
            text = {
                Text(
                    "말씀하신 일반 매출·지출은 초안을 검토하고 저장하면 이 기기에 기록합니다. 날짜를 생략하면 오늘로, " +
                        "세금·증빙은 미확인으로 기록합니다. ‘앞으로 현금으로 기록해’처럼 기본 결제수단을 정하거나 잊어 달라고 " +
                        "말할 수 있습니다.\n\n" +
                        "최대 60초 녹음과 답변을 읽을 텍스트가 오늘장사 서버를 거쳐 OpenAI에 전송됩니다. 들리는 답변은 " +
                        "OpenAI가 생성한 AI 음성입니다. 앱과 오늘장사 서버는 녹음·생성 음성을 저장하지 않습니다. 답변 " +
                        "읽기가 끝나면 마이크가 다시 켜집니다. 중단·이탈·오류·TalkBack 사용 중에는 자동으로 켜지지 " +
                        "않습니다.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    noticeOpen = false
                    preferences.edit().putBoolean(noticeKey, true).apply()
                    session.serverNoticeAccepted = true
                    onMicrophone()
                }) { Text("계속") }
            },
            dismissButton = { TextButton(onClick = { noticeOpen = false }) { Text("취소") } },
        )
    }
    // The dialog receives the shared sign-in callback, and its dismiss callback clears memoryOpen.
    if (memoryOpen) {
        AssistantMemoryDialog(api, onAuthenticationRequired) { memoryOpen = false }
    }
    // This dialog is shown in any mode while sharedSession holds a requested action. canWrite and
    // commitSnapshot are read from the repository when this composes, and dismissing clears the
    // request.
    sharedSession.reviewRequestedAction?.let { action ->
        AssistantActionReviewDialog(
            proposed = action,
            api = api,
            repository = repository,
            canWrite = repository.mayWrite(),
            commitSnapshot = repository.assistantCommitSnapshot,
            onAuthenticationRequired = onAuthenticationRequired,
            onDismiss = { sharedSession.reviewRequestedAction = null },
        )
    }
    // A sign-in failure from any child lands here through onAuthenticationRequired. Closing the
    // dialog only clears the message.
    authenticationMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { authenticationMessage = null },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { authenticationMessage = null }) { Text("닫기") } },
        )
    }
}

/**
 * The voice mode's state and its pipeline: ServerVoiceRecorder → transcribeVoiceInput → the
 * assistant query → StreamingSpeechController → VoiceAutoListenCoordinator. Attempt counters make
 * callbacks of a cancelled recording or request no-ops.
 */
internal class VoiceModeSession(
    context: Context,
    private val api: DaybookApi,
    private val repository: LedgerRepository,
    private val sharedSession: AssistantSharedSessionState,
    private val scope: CoroutineScope,
    private val onAuthenticationRequired: (String) -> Unit,
) {
    /**
     * The recorder and controller callbacks write this field as well as the session, so the latest
     * writer wins.
     */
    var state by mutableStateOf(VoiceState.IDLE)
    var detail by mutableStateOf("")
    var busy by mutableStateOf(false)
    var inputBusy by mutableStateOf(false)
    /**
     * Each new request increments this value. A request job keeps its own number and acts on a
     * result or finally block only while the two still match.
     */
    var requestAttempt by mutableIntStateOf(0)
    /**
     * Works like requestAttempt, but for recordings and their transcription. cancelVoiceInput
     * increments it to orphan a running job.
     */
    var inputAttempt by mutableIntStateOf(0)
    var voiceInputLevel by mutableFloatStateOf(0f)
    var playbackLevel by mutableFloatStateOf(0f)
    /**
     * The question waiting to be sent, from a transcript or an example. submitPendingQuestion
     * clears it before launching, so a rerun of the effect cannot send it twice.
     */
    var pendingVoiceQuestion by mutableStateOf<String?>(null)
    var savingVoiceRecord by mutableStateOf(false)
    var serverNoticeAccepted by mutableStateOf(false)
    var serverVoiceAvailable by mutableStateOf(false)
    var microphoneGranted by mutableStateOf(false)
    var spokenAccessibilityActive by mutableStateOf(false)
    /**
     * Set when the user taps during playback, which keeps the microphone from reopening after that
     * speech. A new recording or request clears it.
     */
    var userStoppedSpeech by mutableStateOf(false)
    var active by mutableStateOf(false)
        private set
    var foreground by mutableStateOf(true)
        private set
    /**
     * Set by speak for the reply being played and read when the speech completes.
     */
    private var requiresVisualReview = false
    private var requestJob: Job? = null
    private var inputJob: Job? = null
    /**
     * Held only so that cancelVoiceInput can zero the audio of a transcription that is still
     * running.
     */
    private var pendingAudio: ByteArray? = null

    /** Recording and its transcription may start or finish only while the voice mode is shown. */
    private val voiceInputAvailable: Boolean get() = active && foreground

    /**
     * Armed with the attempt and utterance ids in speak, and checked when the speech completes.
     * Every stop, cancel and failure path disarms it.
     */
    val autoListenCoordinator = VoiceAutoListenCoordinator()
    /**
     * A recorder state with no message clears detail. The speech controller below keeps the old
     * detail when its message is null.
     */
    val recorder = ServerVoiceRecorder(
        context,
        onState = { value, message ->
            state = value
            detail = message.orEmpty()
        },
        onAudioReady = ::onAudioReady,
        onLevel = { voiceInputLevel = it },
    )
    /**
     * onFailure disarms auto-listen, so a failed playback never reopens the microphone.
     */
    val controller = StreamingSpeechController(
        context,
        stream = { id, text, onPcm -> api.streamVoiceSpeech(id, text, onPcm) },
        onState = { value, message ->
            state = value
            if (message != null) detail = message
        },
        onSpeechCompleted = ::onSpeechCompleted,
        onPlaybackLevel = { playbackLevel = it },
        onFailure = { autoListenCoordinator.cancel() },
    )

    /**
     * Leaving the voice mode cancels input without an announcement, disarms auto-listen, stops
     * speech and returns to IDLE. An assistant request that is already running is not cancelled
     * here.
     */
    fun updateActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!value) {
            cancelVoiceInput(false)
            autoListenCoordinator.cancel()
            controller.stopSpeaking()
            state = VoiceState.IDLE
        }
    }

    fun onForegroundChanged(value: Boolean) {
        // The announcement is decided from the foreground value before the update and from the
        // current state. The controller then decides what to do with speech.
        val announce = VoiceConversationPolicy.shouldAnnounceForegroundStop(active, value, false, state)
        foreground = value
        // Going to the background drops any recording or transcription and disarms auto-listen.
        // Returning to the foreground does not restart either one.
        if (!value) {
            cancelVoiceInput(false)
            autoListenCoordinator.cancel()
        }
        controller.onForegroundChanged(value, announce)
    }

    /**
     * A single button drives the whole pipeline, so the action depends on the current state.
     */
    fun onMicrophone() {
        when (state) {
            VoiceState.LISTENING -> recorder.stopAndSubmit()
            VoiceState.SPEAKING -> {
                userStoppedSpeech = true
                autoListenCoordinator.cancel()
                controller.stopSpeaking()
                state = VoiceConversationPolicy.tapWhileSpeaking()
            }
            VoiceState.THINKING -> cancelRequest()
            VoiceState.PREPARING, VoiceState.REQUESTING_PERMISSION -> cancelVoiceInput(true)
            else -> if (VoiceConversationPolicy.canStartListening(state, microphoneGranted, voiceInputAvailable)) {
                // The recording starts only after the availability check has returned true.
                // Otherwise the error points to the keyboard.
                if (serverVoiceAvailable) {
                    userStoppedSpeech = false
                    recorder.start()
                } else {
                    state = VoiceState.ERROR
                    detail = "지금은 음성 대화를 사용할 수 없습니다. 키보드로 질문해 주세요."
                }
            }
        }
    }

    private fun onAudioReady(audio: ByteArray) {
        // Audio that arrives after the mode was hidden or the app went to the background is zeroed
        // and never sent.
        if (!voiceInputAvailable) {
            audio.fill(0)
            return
        }
        // A new input attempt. This also orphans any older transcription job still running.
        val attempt = ++inputAttempt
        pendingAudio = audio
        inputBusy = true
        // Also marks the shared session busy, so the chat side and the memory button see voice
        // input as a running request.
        sharedSession.requestInFlight = true
        inputJob = scope.launch { transcribeVoiceInput(audio, attempt) }
    }

    /**
     * The call runs in the scope's coroutine. The transcript becomes pendingVoiceQuestion only
     * while the attempt is current and input is still allowed, and the effect in the shell then
     * submits it.
     */
    internal suspend fun transcribeVoiceInput(audio: ByteArray, attempt: Int) {
        try {
            val text = api
                .transcribeVoice(UUID.randomUUID().toString(), audio)
                .text
            if (inputAttempt == attempt && voiceInputAvailable) {
                sharedSession.voiceTranscript = text
                pendingVoiceQuestion = text
            }
        } catch (error: CancellationException) {
            // On the JVM this is the same class as coroutine cancellation, so a cancelled job is
            // rethrown rather than reported as a failed transcription.
            throw error
        } catch (error: Throwable) {
            if (inputAttempt == attempt && voiceInputAvailable) {
                voiceInputError(error)
            }
        } finally {
            // The audio buffer is zeroed on every exit: success, failure or cancellation.
            audio.fill(0)
            // Only the current attempt clears the flags. For example, when attempt 3 is cancelled,
            // inputAttempt becomes 4, so 3's finally skips this block. cancelVoiceInput has
            // already cleared the flags, and a newer attempt 4 keeps its own.
            if (inputAttempt == attempt) {
                pendingAudio = null
                inputBusy = false
                sharedSession.requestInFlight = false
                inputJob = null
            }
        }
    }

    /** A failed recording or transcription: the microphone does not reopen by itself. */
    private fun voiceInputError(error: Throwable) {
        // Stops every part of the pipeline before showing the error, so auto-listen, the recorder
        // and playback are all off.
        autoListenCoordinator.cancel()
        recorder.cancel()
        controller.stopSpeaking()
        notifyAssistantAuthFailure(onAuthenticationRequired, error)
        state = VoiceState.ERROR
        // Billing-credit codes from the API get their own message, and every other failure gets
        // the generic transcription text.
        detail = onelCreditErrorMessage((error as? ApiException)?.code)
            ?: "말씀을 글로 옮기지 못했습니다. 다시 마이크를 눌러 말씀하거나 키보드로 질문해 주세요."
    }

    fun cancelVoiceInput(announce: Boolean) {
        autoListenCoordinator.cancel()
        // The number is incremented before the job is cancelled, so the job's finally skips its
        // cleanup. That is why this method clears the flags itself.
        inputAttempt++
        inputJob?.cancel()
        inputJob = null
        recorder.cancel()
        voiceInputLevel = 0f
        pendingAudio?.fill(0)
        pendingAudio = null
        pendingVoiceQuestion = null
        // Guarded by inputBusy, so cancelling voice input does not clear requestInFlight for an
        // assistant request that is running.
        if (inputBusy) {
            inputBusy = false
            sharedSession.requestInFlight = false
        }
        // Only the recording-phase states become STOPPED. THINKING, SPEAKING and ERROR keep their
        // state.
        if (state in setOf(VoiceState.PREPARING, VoiceState.LISTENING, VoiceState.REQUESTING_PERMISSION)) {
            state = VoiceState.STOPPED
            detail = if (announce) "음성 입력을 멈췄습니다." else ""
        }
    }

    private fun cancelRequest() {
        // The policy returns null when there is nothing to cancel, and then the tap does nothing.
        // Otherwise it supplies the state, the flags and the transcript to restore.
        val cancellation = VoiceConversationPolicy.cancelRequest(state, busy, sharedSession.voiceTranscript) ?: return
        // Incremented before cancelling, so the request job's reply check and its finally both
        // become no-ops.
        requestAttempt++
        requestJob?.cancel()
        requestJob = null
        autoListenCoordinator.cancel()
        state = cancellation.state
        busy = cancellation.busy
        sharedSession.requestInFlight = cancellation.requestInFlight
        sharedSession.voiceTranscript = cancellation.transcript
        detail = "질문을 취소했습니다."
    }

    /** Sends the transcript (or a tapped example) once nothing else runs. */
    fun submitPendingQuestion() {
        val question = pendingVoiceQuestion ?: return
        // The question stays pending while anything runs. When busy or inputBusy clears, the
        // shell's effect calls this again.
        if (busy || inputBusy || !voiceInputAvailable || !AssistantModeSessionPolicy.canStartRequest(sharedSession.requestInFlight)) return
        pendingVoiceQuestion = null
        val attempt = ++requestAttempt
        busy = true
        userStoppedSpeech = false
        state = VoiceState.THINKING
        detail = ""
        sharedSession.requestInFlight = true
        requestJob = scope.launch {
            try {
                val status = api.assistantStatus()
                // The active chat is reused only while its configurationVersion equals the
                // server's current one. Otherwise a new chat is created and begun with this
                // question.
                val chat = sharedSession.activeChat?.takeIf { it.configurationVersion == status.configurationVersion }
                    ?: api.createAssistantChat(UUID.randomUUID().toString(), status.configurationVersion)
                        .also { sharedSession.beginVoiceChat(it, question) }
                val reply = api.assistantQuery(
                    AssistantQueryRequest(
                        question = question,
                        configurationVersion = chat.configurationVersion,
                        chatId = chat.id,
                        presentationMode = AssistantPresentationMode.VOICE,
                        voiceDirectRecording = true,
                    ),
                )
                // A reply to a request that was cancelled or replaced is dropped without a record
                // or speech.
                if (requestAttempt != attempt) return@launch
                sharedSession.recordConversationTurn(question, reply)
                sharedSession.setLatestReply(reply)
                val action = reply.proposedActions.firstOrNull()
                // A voice-direct action is saved without review and then spoken as saved. Any
                // other reply is spoken, and its action is offered through the review button.
                if (action != null && action.authorization.isVoiceDirectAction()) {
                    sharedSession.pendingVoiceRecord = PendingVoiceRecord(action, reply, chat)
                    saveVoiceRecord(attempt)
                } else {
                    speak(reply, attempt)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                // Only the current attempt reports errors and clears the flags. A cancelled
                // attempt already had both reset by cancelRequest.
                if (requestAttempt == attempt) requestError(error)
            } finally {
                if (requestAttempt == attempt) {
                    busy = false
                    sharedSession.requestInFlight = false
                    requestJob = null
                }
            }
        }
    }

    /** "같은 기록으로 다시 확인": the same voice record is fetched and checked again, never posted twice. */
    fun retryVoiceRecord() {
        // Reuses the pending record from sharedSession instead of sending the question again, and
        // takes a new attempt number for it.
        if (sharedSession.pendingVoiceRecord == null || !voiceInputAvailable || busy || inputBusy) return
        val attempt = ++requestAttempt
        busy = true
        state = VoiceState.THINKING
        detail = ""
        requestJob = scope.launch {
            try {
                saveVoiceRecord(attempt)
            } finally {
                if (requestAttempt == attempt) {
                    busy = false
                    requestJob = null
                }
            }
        }
    }

    private suspend fun saveVoiceRecord(attempt: Int) {
        // Returns when nothing is pending. On success or VoiceRecordUnavailable, the pending
        // record is cleared, which ends retries.
        val record = sharedSession.pendingVoiceRecord ?: return
        savingVoiceRecord = true
        try {
            // The dispatch gate stays true only while this attempt is current, the mode is shown
            // and in the foreground, and the repository may write.
            completeVoiceRecord(
                proposed = record.action,
                snapshot = repository.assistantCommitSnapshot,
                mayDispatch = { requestAttempt == attempt && voiceInputAvailable && repository.mayWrite() },
                fetch = { api.assistantAction(it) },
                commit = { repository.commitFinishedAnswer(it) },
                refreshCommitted = {},
            )
            // The saved reply replaces the latest reply and is spoken, and its attempt number arms
            // auto-listen.
            val saved = voiceRecordSavedReply(record.reply, record.action)
            sharedSession.pendingVoiceRecord = null
            sharedSession.setLatestReply(saved)
            speak(saved, attempt)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (unavailable: VoiceRecordUnavailable) {
            sharedSession.pendingVoiceRecord = null
            state = VoiceState.ERROR
            detail = unavailable.message.orEmpty()
        } catch (error: Throwable) {
            // The record stays pending, so the same record can be checked again.
            if (!notifyAssistantAuthFailure(onAuthenticationRequired, error)) {
                state = VoiceState.ERROR
                detail = error.message ?: "음성 기록을 저장하지 못했습니다. 같은 기록으로 다시 확인해 주세요."
            }
        } finally {
            savingVoiceRecord = false
        }
    }

    private fun requestError(error: Throwable) {
        autoListenCoordinator.cancel()
        notifyAssistantAuthFailure(onAuthenticationRequired, error)
        state = VoiceState.ERROR
        detail = onelCreditErrorMessage((error as? ApiException)?.code)
            ?: "답변을 받지 못했습니다. 다시 마이크를 누르거나 키보드로 질문해 주세요."
    }

    /** Reads the reply aloud; the microphone reopens after it only when nothing needs review. */
    internal fun speak(reply: AssistantReply, attempt: Int) {
        // When any proposed action is not voice-direct, review is required, and the microphone
        // stays closed after the speech.
        requiresVisualReview = VoiceConversationPolicy.needsVisualReviewForSave(
            reply.proposedActions.any { !it.authorization.isVoiceDirectAction() },
        )
        val utteranceId = controller.speak(VoiceConversationPolicy.spokenReply(reply))
        // Auto-listen is armed for this attempt and this utterance only. It is ineligible when
        // review is needed or the user has stopped the speech.
        autoListenCoordinator.arm(attempt, utteranceId, eligible = !requiresVisualReview && !userStoppedSpeech)
    }

    private fun onSpeechCompleted(utteranceId: String) {
        // A completion from an older utterance or request is ignored. consume lets one utterance
        // trigger at most once.
        if (!autoListenCoordinator.isCurrentCompletion(utteranceId, requestAttempt)) return
        if (!autoListenCoordinator.consume(utteranceId)) return
        // Every condition is checked again at completion time, because the mode, foreground,
        // permission or busy flags may have changed during playback.
        if (
            VoiceConversationPolicy.shouldAutoStartListeningAfterSpeech(
                speechCompleted = true,
                active = active,
                foreground = foreground,
                microphoneGranted = microphoneGranted,
                serverVoiceAvailable = serverVoiceAvailable,
                serverNoticeAccepted = serverNoticeAccepted,
                spokenAccessibilityActive = spokenAccessibilityActive,
                userStopped = userStoppedSpeech,
                requiresVisualReview = requiresVisualReview,
                busy = busy,
                inputBusy = inputBusy,
                requestInFlight = sharedSession.requestInFlight,
            )
        ) {
            recorder.start()
        }
    }
}
