/*
 * Drives a Korean voice conversation on Android by alternating an on-device speech recognizer with
 * text-to-speech and reporting progress through the constructor callbacks. A request to listen
 * checks foreground, permission and on-device support, then on API 33+ asks the recognizer whether
 * a Korean model is installed and may trigger a model download before it starts listening.
 * Transcripts arrive through SessionRecognitionListener, and speak() plays an answer while
 * SpeechPlaybackMeter reports output levels. Two generation counters, one for recognition and one
 * for speech, are bumped on every start, stop, backgrounding and close. Every asynchronous
 * callback compares its captured generation with the current one, so stale sessions are dropped
 * silently.
 */
package com.valtavia.daybook.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.ModelDownloadListener
import android.speech.RecognitionListener
import android.speech.RecognitionSupport
import android.speech.RecognitionSupportCallback
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.annotation.RequiresApi
import com.valtavia.daybook.ui.assistant.VoiceState
import java.util.Locale

/**
 * Each state change goes out as a VoiceState plus an optional user-facing message, and a null
 * message means the state alone is reported. onSpeechCompleted receives the utterance id that
 * speak() returned, so callers can match the completion to their request.
 */
class VoiceConversationController(
    context: Context,
    private val onState: (VoiceState, String?) -> Unit,
    private val onPartialTranscript: (String) -> Unit,
    private val onFinalTranscript: (String) -> Unit,
    private val onSpeechCompleted: (String) -> Unit = {},
    private val onPlaybackLevel: (Float) -> Unit = {},
) : TextToSpeech.OnInitListener {
    // The application context is kept so that the recognizer, the TTS engine and the permission
    // checks do not hold on to the caller's context.
    private val appContext = context.applicationContext
    // getSystemService can return null, so every use of the audio manager is null-guarded.
    private val audioManager = appContext.getSystemService(AudioManager::class.java)
    // Recognizer, download and utterance callbacks are funnelled through this handler so that all
    // state below is read and written on the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())
    // At most one recognizer is live; releaseRecognizer nulls this field before destroying it,
    // which makes isCurrent false for that instance.
    private var recognizer: SpeechRecognizer? = null
    // Incremented whenever a recognition session must be abandoned; each listener and async
    // callback captures the value it started with.
    private var recognizerGeneration = 0L
    // Speech counterpart of recognizerGeneration, bumped by speak() and stopSpeaking().
    private var ttsGeneration = 0L
    // Generation, audio session and utterance id of the speech now playing, all set together in
    // speak() and cleared together in clearActiveSpeech().
    private var activeTtsGeneration: Long? = null
    private var activeTtsAudioSessionId: Int? = null
    private var playbackMeter: SpeechPlaybackMeter? = null
    // Set by stopListening so that the recognizer's subsequent onError ends the session as IDLE
    // rather than as a failure; beginListening resets it.
    private var manualStopRequested = false
    private var foreground = true
    private var closed = false
    // Stays false until onInit confirms a usable offline Korean voice, and speak() refuses to play
    // while it is false.
    private var ttsReady = false
    // Tracks how far the current session got; the readiness timeout fires only while it is still
    // START_REQUESTED, and diagnostics log it.
    private var recognitionPhase = RecognitionSessionPhase.START_REQUESTED
    // Kept so the Korean-model error path can cancel the pending timeout before it starts a
    // download.
    private var readinessTimeout: Runnable? = null
    private var activeUtteranceId: String? = null

    // Created with this controller as its init listener. Each utterance callback posts to the main
    // handler and then checks closed, foreground and the active utterance before it acts, so
    // callbacks for flushed or stopped utterances do nothing.
    private val tts = TextToSpeech(appContext, this).apply {
        setOnUtteranceProgressListener(
            object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    mainHandler.post {
                        // No meter is started when speak() could not obtain an audio session id,
                        // because activeTtsAudioSessionId is then null.
                        val generation = activeTtsGeneration ?: return@post
                        val audioSessionId = activeTtsAudioSessionId ?: return@post
                        if (!isCurrentSpeech(generation, utteranceId)) return@post
                        playbackMeter?.close()
                        // lateinit lets the level lambda refer to its own meter, so levels from a
                        // meter replaced by a later onStart are dropped by the identity check.
                        lateinit var meter: SpeechPlaybackMeter
                        meter = SpeechPlaybackMeter { level ->
                            if (playbackMeter === meter && isCurrentSpeech(generation, utteranceId)) {
                                onPlaybackLevel(level)
                            }
                        }
                        playbackMeter = meter
                        // If the meter cannot attach to the session and is still the current one,
                        // it is discarded and the level reported is reset to zero.
                        if (!meter.startForSpeech(audioSessionId) && playbackMeter === meter) {
                            meter.close()
                            playbackMeter = null
                            onPlaybackLevel(0f)
                        }
                    }
                }

                override fun onDone(utteranceId: String?) {
                    mainHandler.post {
                        if (
                            closed ||
                            !foreground ||
                            !VoiceRecognitionPolicy.acceptsUtteranceCallback(
                                activeUtteranceId,
                                utteranceId,
                            )
                        ) {
                            return@post
                        }
                        // A null id would pass nothing useful to onSpeechCompleted, so the
                        // callback ends here without changing state.
                        utteranceId ?: return@post
                        // Active speech is cleared before IDLE is reported, so a caller reacting
                        // to onSpeechCompleted by calling speak() or startListening() starts from
                        // an empty speech state.
                        clearActiveSpeech()
                        onState(VoiceState.IDLE, null)
                        onSpeechCompleted(utteranceId)
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    mainHandler.post {
                        if (
                            closed ||
                            !foreground ||
                            !VoiceRecognitionPolicy.acceptsUtteranceCallback(
                                activeUtteranceId,
                                utteranceId,
                            )
                        ) {
                            return@post
                        }
                        clearActiveSpeech()
                        onState(
                            VoiceState.ERROR,
                            "음성 읽기를 완료하지 못했습니다. 화면의 답변을 확인해 주세요.",
                        )
                    }
                }

                // A stop that was requested by this controller normally clears activeUtteranceId
                // first, so whether this reports STOPPED depends on acceptsUtteranceCallback's
                // handling of that case.
                override fun onStop(utteranceId: String?, interrupted: Boolean) {
                    mainHandler.post {
                        if (
                            closed ||
                            !foreground ||
                            !VoiceRecognitionPolicy.acceptsUtteranceCallback(
                                activeUtteranceId,
                                utteranceId,
                            )
                        ) {
                            return@post
                        }
                        clearActiveSpeech()
                        onState(
                            VoiceState.STOPPED,
                            "음성 읽기가 중단되었습니다. 마이크를 누르면 다시 대화할 수 있습니다.",
                        )
                    }
                }
            },
        )
    }

    // Each call abandons any previous recognition session, even when it then returns early,
    // because the generation bump and release come before every check.
    fun startListening() {
        if (closed) return
        recognizerGeneration += 1
        releaseRecognizer(cancel = true)
        val generation = recognizerGeneration
        if (!foreground) {
            onState(
                VoiceState.STOPPED,
                "앱을 다시 연 뒤 마이크를 눌러 주세요.",
            )
            return
        }

        // Missing microphone permission is reported with the policy's message for
        // ERROR_INSUFFICIENT_PERMISSIONS instead of a literal string.
        if (appContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            onState(VoiceState.ERROR, VoiceRecognitionPolicy.failure(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS).message)
            return
        }
        // Only the on-device recognizer is used, so a device without one gets an error here rather
        // than a network recognizer.
        if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(appContext)) {
            onState(
                VoiceState.ERROR,
                "이 기기에는 오프라인 음성 인식 서비스가 없습니다. 키보드로 질문해 주세요.",
            )
            return
        }

        // Any answer still playing is stopped so the microphone does not pick up the assistant's
        // own voice.
        stopSpeaking()
        val service = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(appContext)
        }.getOrElse { error ->
            Log.w(TAG, "Unable to create on-device recognizer", error)
            onState(
                VoiceState.ERROR,
                "기기 내 한국어 음성 인식을 시작하지 못했습니다. 언어팩을 확인하거나 키보드로 질문해 주세요.",
            )
            return
        }
        recognizer = service
        // The listener is bound to this generation and instance, so events from an earlier
        // recognizer fail isCurrent.
        service.setRecognitionListener(SessionRecognitionListener(generation, service))
        val intent = recognitionIntent()
        // Recognition-support queries and model downloads need API 33, so older devices go
        // straight to listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkKoreanSupport(generation, service, intent)
        } else {
            beginListening(generation, service, intent)
        }
    }

    // The recognizer is asked to finish rather than cancel, so it may still deliver results or an
    // error, and that error is turned into IDLE by the manualStopRequested flag.
    fun stopListening() {
        manualStopRequested = true
        // If stopping throws, the session is torn down with cancel and a new generation, and an
        // error state replaces the STOPPED report.
        runCatching { recognizer?.stopListening() }
            .onFailure { error ->
                recognizerGeneration += 1
                releaseRecognizer(cancel = true)
                Log.w(TAG, "Unable to stop on-device recognition", error)
                onState(
                    VoiceState.ERROR,
                    "마이크를 안전하게 중지했습니다. 다시 사용하려면 마이크를 눌러 주세요.",
                )
                return
            }
        onState(VoiceState.STOPPED, null)
    }

    // Going to the background tears down recognition and speech, but returning to the foreground
    // only sets the flag; the user must start listening again.
    fun onForegroundChanged(active: Boolean, announce: Boolean = true) {
        foreground = active
        if (!active) {
            recognizerGeneration += 1
            releaseRecognizer(cancel = true)
            stopSpeaking()
            onState(
                VoiceState.STOPPED,
                if (announce) "화면을 벗어나 음성 대화를 멈췄습니다." else null,
            )
        }
    }

    // Returns the utterance id on success, which is later passed to onSpeechCompleted, or null
    // when nothing will be spoken.
    fun speak(text: String): String? {
        if (!foreground) {
            onState(
                VoiceState.STOPPED,
                "답변을 받았습니다. 음성 대화 화면에서 확인할 수 있습니다.",
            )
            return null
        }
        if (!ttsReady) {
            onState(
                VoiceState.ERROR,
                "이 기기에서 한국어 음성 읽기를 사용할 수 없습니다. 화면의 답변을 확인해 주세요.",
            )
            return null
        }
        // Speaking and listening are exclusive: the recognizer is cancelled and its generation
        // invalidated before playback starts.
        recognizerGeneration += 1
        releaseRecognizer(cancel = true)
        clearActiveSpeech()
        onState(VoiceState.SPEAKING, null)
        // For example, with ttsGeneration at 2 this utterance becomes generation 3 with id
        // "assistant-answer-3". A later stopSpeaking moves the counter to 4, so a late onStart for
        // generation 3 fails isCurrentSpeech.
        val generation = ttsGeneration + 1
        ttsGeneration = generation
        val utteranceId = "assistant-answer-$generation"
        // Session ids of zero or less are treated as unavailable. The engine then gets no session
        // parameter, and no playback meter runs for this utterance.
        val audioSessionId = runCatching {
            audioManager?.generateAudioSessionId()
        }.getOrNull()?.takeIf { it > 0 }
        activeUtteranceId = utteranceId
        activeTtsGeneration = generation
        activeTtsAudioSessionId = audioSessionId
        val params = Bundle().apply {
            audioSessionId?.let { putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, it) }
        }
        // QUEUE_FLUSH drops any queued speech, and the text is cut to its first 3,500 characters
        // before it is handed to the engine.
        val result = tts.speak(
            text.take(3_500),
            TextToSpeech.QUEUE_FLUSH,
            params,
            utteranceId,
        )
        // When speak() fails synchronously, no utterance callback is expected, so the active state
        // is cleared here.
        if (result == TextToSpeech.ERROR) {
            clearActiveSpeech()
            onState(
                VoiceState.ERROR,
                "음성 읽기를 시작하지 못했습니다. 화면의 답변을 확인해 주세요.",
            )
            return null
        }
        return utteranceId
    }

    // Clearing first and then bumping the generation makes any utterance callback already posted
    // for the flushed speech fail isCurrentSpeech.
    fun stopSpeaking() {
        clearActiveSpeech()
        ttsGeneration += 1
        tts.stop()
    }

    // Once closed is set, isCurrent and isCurrentSpeech return false, so every pending posted
    // callback becomes a no-op. The TTS engine is shut down and is not recreated, so the
    // controller cannot be reused afterwards.
    fun close() {
        closed = true
        foreground = false
        recognizerGeneration += 1
        releaseRecognizer(cancel = true)
        clearActiveSpeech()
        tts.stop()
        tts.shutdown()
    }

    // Playback is enabled only if the engine started, Korean is neither missing nor unsupported,
    // and a Korean voice exists that needs no network connection; the first such voice is
    // selected.
    override fun onInit(status: Int) {
        if (closed) return
        val languageStatus = tts.setLanguage(Locale.KOREAN)
        val koreanVoice = tts.voices
            ?.firstOrNull { voice ->
                voice.locale.language == Locale.KOREAN.language &&
                    !voice.isNetworkConnectionRequired
            }
        koreanVoice?.let { tts.setVoice(it) }
        ttsReady = status == TextToSpeech.SUCCESS &&
            languageStatus != TextToSpeech.LANG_MISSING_DATA &&
            languageStatus != TextToSpeech.LANG_NOT_SUPPORTED &&
            koreanVoice != null
    }

    // One free-form Korean result with partial results, preferring offline recognition; the same
    // intent drives the support check, the download and listening.
    private fun recognitionIntent(): Intent {
        return Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        }
    }

    // Callbacks run on the main executor, so they see the same state as the handler posts, and
    // each first drops results for an abandoned session.
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun checkKoreanSupport(
        generation: Long,
        service: SpeechRecognizer,
        intent: Intent,
    ) {
        // Reported before the asynchronous check so the UI shows progress while the recognizer
        // answers.
        onState(
            VoiceState.PREPARING,
            "한국어 오프라인 음성 모델을 확인하고 있습니다…",
        )
        try {
            service.checkRecognitionSupport(
                intent,
                appContext.mainExecutor,
                object : RecognitionSupportCallback {
                    override fun onSupportResult(support: RecognitionSupport) {
                        if (!isCurrent(generation, service)) return
                        val state = VoiceRecognitionPolicy.koreanModelState(
                            support.installedOnDeviceLanguages,
                            support.pendingOnDeviceLanguages,
                            support.supportedOnDeviceLanguages,
                        )
                        Log.i(
                            TAG,
                            "On-device Korean recognition support: " +
                                VoiceRecognitionPolicy.koreanSupportDiagnostic(
                                    support.installedOnDeviceLanguages,
                                    support.pendingOnDeviceLanguages,
                                    support.supportedOnDeviceLanguages,
                                ) +
                                " state=$state",
                        )
                        // Only an installed model leads to listening right away; a pending
                        // download and an unsupported language end the session, and a downloadable
                        // model starts a download.
                        when (state) {
                            KoreanRecognitionModelState.INSTALLED -> {
                                beginListening(generation, service, intent)
                            }

                            KoreanRecognitionModelState.DOWNLOAD_PENDING -> {
                                finish(
                                    generation,
                                    service,
                                    VoiceState.ERROR,
                                    "한국어 오프라인 음성 모델을 설치 중입니다. 설치가 끝난 뒤 다시 마이크를 눌러 주세요.",
                                )
                            }

                            KoreanRecognitionModelState.DOWNLOADABLE -> {
                                downloadKoreanModel(generation, service, intent)
                            }

                            KoreanRecognitionModelState.UNSUPPORTED -> {
                                finishFailure(
                                    generation,
                                    service,
                                    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                                )
                            }
                        }
                    }

                    override fun onError(error: Int) {
                        if (!isCurrent(generation, service)) return
                        Log.w(
                            TAG,
                            "On-device Korean support check failed: " +
                                VoiceRecognitionPolicy.recognitionErrorDiagnostic(
                                    error,
                                    recognitionPhase,
                                ),
                        )
                        val failure = VoiceRecognitionPolicy.failure(error)
                        when {
                            // An error the policy links to a missing model leads to a download. An
                            // unavailable support check leads to listening anyway, so the
                            // recognizer itself decides, and other errors end the session.
                            failure.shouldPrepareKoreanModel -> {
                                downloadKoreanModel(generation, service, intent)
                            }
                            failure.issue == VoiceRecognitionIssue.SUPPORT_CHECK_UNAVAILABLE -> {
                                beginListening(generation, service, intent)
                            }
                            else -> finishFailure(generation, service, error)
                        }
                    }
                },
            )
        } catch (error: Throwable) {
            // If the query itself throws, the support check is skipped and listening is attempted
            // directly.
            Log.w(TAG, "Unable to check Korean on-device recognition support", error)
            beginListening(generation, service, intent)
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun downloadKoreanModel(
        generation: Long,
        service: SpeechRecognizer,
        intent: Intent,
    ) {
        if (!isCurrent(generation, service)) return
        // The runtime check sits behind the annotation and ends the session with an error before
        // any download is attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            finish(
                generation,
                service,
                VoiceState.ERROR,
                "한국어 오프라인 음성 모델이 필요합니다. 기기 언어팩을 설치한 뒤 다시 시도해 주세요.",
            )
            return
        }
        onState(
            VoiceState.PREPARING,
            "한국어 오프라인 음성 모델을 준비하고 있습니다…",
        )
        try {
            // The listener-based download needs API 34, and API 33 can only send an event-less
            // request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.triggerModelDownload(
                    intent,
                    appContext.mainExecutor,
                    object : ModelDownloadListener {
                        override fun onProgress(completedPercent: Int) {
                            if (isCurrent(generation, service)) {
                                onState(
                                    VoiceState.PREPARING,
                                    "한국어 음성 모델을 준비하는 중입니다 · ${completedPercent.coerceIn(0, 100)}%",
                                )
                            }
                        }

                        override fun onSuccess() {
                            if (isCurrent(generation, service)) {
                                // After a successful download, listening starts on the same
                                // recognizer and generation, provided no newer session started in
                                // the meantime.
                                beginListening(generation, service, intent)
                            }
                        }

                        override fun onScheduled() {
                            if (isCurrent(generation, service)) {
                                finish(
                                    generation,
                                    service,
                                    VoiceState.ERROR,
                                    "한국어 음성 모델 다운로드를 예약했습니다. 네트워크 연결 상태에서 설치가 끝난 뒤 다시 마이크를 눌러 주세요.",
                                )
                            }
                        }

                        override fun onError(error: Int) {
                            if (!isCurrent(generation, service)) return
                            // The policy decides whether this error code warrants retrying as an
                            // event-less request; any other code ends the session.
                            if (
                                VoiceRecognitionPolicy.downloadFailureAction(error) ==
                                    ModelDownloadFailureAction.FALLBACK_WITHOUT_EVENTS
                            ) {
                                requestModelDownloadWithoutEvents(generation, service, intent)
                                return
                            }
                            Log.w(
                                TAG,
                                "On-device speech model download failed: code=$error",
                            )
                            finish(
                                generation,
                                service,
                                VoiceState.ERROR,
                                "한국어 음성 모델을 준비하지 못했습니다. 인터넷 연결과 기기 언어팩을 확인한 뒤 다시 시도해 주세요.",
                            )
                        }
                    },
                )
            } else {
                requestModelDownloadWithoutEvents(generation, service, intent)
            }
        } catch (error: Throwable) {
            Log.w(
                TAG,
                "Unable to request Korean on-device recognition model",
                error,
            )
            finish(
                generation,
                service,
                VoiceState.ERROR,
                "한국어 음성 모델을 준비하지 못했습니다. 인터넷 연결과 언어팩을 확인한 뒤 다시 시도해 주세요.",
            )
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun requestModelDownloadWithoutEvents(
        generation: Long,
        service: SpeechRecognizer,
        intent: Intent,
    ) {
        if (!isCurrent(generation, service)) return
        try {
            // No completion event follows this call, so the session always ends with a message
            // asking the user to try again after installation.
            service.triggerModelDownload(intent)
            // The request is only queued on the main looper; the recognizer is released after it
            // has been sent.
            mainHandler.post {
                finish(
                    generation,
                    service,
                    VoiceState.ERROR,
                    "한국어 음성 모델 다운로드를 요청했습니다. 설치가 끝난 뒤 다시 마이크를 눌러 주세요.",
                )
            }
        } catch (error: Throwable) {
            Log.w(
                TAG,
                "Unable to request Korean model download without events",
                error,
            )
            finish(
                generation,
                service,
                VoiceState.ERROR,
                "한국어 음성 모델을 준비하지 못했습니다. 인터넷 연결과 기기 언어팩을 확인한 뒤 다시 시도해 주세요.",
            )
        }
    }

    // Shared entry point after the support check, after a download, and on pre-33 devices; it does
    // nothing if the session has been superseded.
    private fun beginListening(
        generation: Long,
        service: SpeechRecognizer,
        intent: Intent,
    ) {
        if (!isCurrent(generation, service)) return
        manualStopRequested = false
        recognitionPhase = RecognitionSessionPhase.START_REQUESTED
        onState(VoiceState.PREPARING, "마이크를 준비하고 있습니다…")
        runCatching { service.startListening(intent) }
            .onSuccess {
                // Arms a one-shot watchdog. If onReadyForSpeech has not moved the phase away from
                // START_REQUESTED within RECOGNITION_READY_TIMEOUT_MS (10,000 ms), the session
                // ends with an error; otherwise the runnable does nothing when it runs.
                mainHandler.postDelayed(
                    Runnable {
                        if (
                            isCurrent(generation, service) &&
                            recognitionPhase == RecognitionSessionPhase.START_REQUESTED
                        ) {
                            Log.w(
                                TAG,
                                "On-device speech recognition readiness timeout: " +
                                    "phase=$recognitionPhase readyForSpeech=false " +
                                    "speechStarted=false",
                            )
                            finish(
                                generation,
                                service,
                                VoiceState.ERROR,
                                "음성 인식 준비 응답을 받지 못했습니다. 잠시 후 다시 시도하거나 키보드로 질문해 주세요.",
                            )
                        }
                    }.also { readinessTimeout = it },
                    RECOGNITION_READY_TIMEOUT_MS,
                )
            }
            .onFailure { error ->
                Log.w(
                    TAG,
                    "Unable to start on-device recognition: phase=$recognitionPhase",
                    error,
                )
                finish(
                    generation,
                    service,
                    VoiceState.ERROR,
                    "기기 내 한국어 음성 인식을 시작하지 못했습니다. 잠시 후 다시 시도해 주세요.",
                )
            }
    }

    // Maps a recognizer error code to the policy's message and logs it with the phase the session
    // had reached.
    private fun finishFailure(generation: Long, service: SpeechRecognizer, code: Int) {
        val failure = VoiceRecognitionPolicy.failure(code)
        Log.w(
            TAG,
            "On-device speech recognition failed: " +
                VoiceRecognitionPolicy.recognitionErrorDiagnostic(
                    code,
                    recognitionPhase,
                ),
        )
        finish(generation, service, VoiceState.ERROR, failure.message)
    }

    // Single exit for a session. Stale callers are ignored, and the recognizer is released without
    // cancel before the state is reported, so a startListening call made from onState finds no
    // recognizer left to cancel.
    private fun finish(
        generation: Long,
        service: SpeechRecognizer,
        state: VoiceState,
        message: String?,
    ) {
        if (!isCurrent(generation, service)) return
        releaseRecognizer(cancel = false)
        onState(state, message)
    }

    // The field is cleared first, so even if cancel or destroy throws, the instance is gone and
    // isCurrent is false for it. Both exceptions are swallowed.
    private fun releaseRecognizer(cancel: Boolean) {
        val service = recognizer ?: return
        recognizer = null
        if (cancel) runCatching { service.cancel() }
        runCatching { service.destroy() }
    }

    // Also reports a zero playback level so a level display does not freeze at its last value.
    private fun clearActiveSpeech() {
        playbackMeter?.close()
        playbackMeter = null
        activeUtteranceId = null
        activeTtsGeneration = null
        activeTtsAudioSessionId = null
        onPlaybackLevel(0f)
    }

    // The generation must match both the global counter and the active speech, which rejects
    // callbacks from speech that was replaced or stopped.
    private fun isCurrentSpeech(generation: Long, utteranceId: String?): Boolean {
        return !closed &&
            foreground &&
            generation == ttsGeneration &&
            activeTtsGeneration == generation &&
            VoiceRecognitionPolicy.acceptsUtteranceCallback(activeUtteranceId, utteranceId)
    }

    // The identity check on the recognizer guards against a session that was released but not yet
    // replaced, where the generation alone could still match.
    private fun isCurrent(generation: Long, service: SpeechRecognizer): Boolean {
        return !closed &&
            foreground &&
            generation == recognizerGeneration &&
            recognizer === service
    }

    // One instance per recognizer session, bound to that session's generation and recognizer so
    // its events can be checked against the current session.
    private inner class SessionRecognitionListener(
        private val generation: Long,
        private val service: SpeechRecognizer,
    ) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (!isCurrent(generation, service)) return
            // Moving past START_REQUESTED disarms the readiness watchdog.
            recognitionPhase = RecognitionSessionPhase.READY_FOR_SPEECH
            onState(VoiceState.LISTENING, null)
        }

        override fun onBeginningOfSpeech() {
            if (!isCurrent(generation, service)) return
            recognitionPhase = RecognitionSessionPhase.SPEECH_STARTED
        }

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = Unit

        override fun onError(error: Int) {
            mainHandler.post {
                if (!isCurrent(generation, service)) return@post
                // After a user stop, an error from the recognizer is an expected ending and is
                // reported as IDLE.
                if (manualStopRequested) {
                    finish(generation, service, VoiceState.IDLE, null)
                    return@post
                }
                if (
                    VoiceRecognitionPolicy.failure(error).shouldPrepareKoreanModel &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ) {
                    Log.w(
                        TAG,
                        "On-device speech recognition failed: " +
                            VoiceRecognitionPolicy.recognitionErrorDiagnostic(
                                error,
                                recognitionPhase,
                            ),
                    )
                    // The watchdog is cancelled because the download keeps the same generation and
                    // recognizer, and the stale runnable would otherwise still be current.
                    readinessTimeout?.let { mainHandler.removeCallbacks(it) }
                    // A fresh intent is built because the listener does not keep the one the
                    // session started with.
                    downloadKoreanModel(generation, service, recognitionIntent())
                } else {
                    finishFailure(generation, service, error)
                }
            }
        }

        /**
         * Only the first candidate is used, trimmed. A blank or missing result is treated as
         * ERROR_NO_MATCH.
         */
        override fun onResults(results: Bundle?) {
            mainHandler.post {
                if (!isCurrent(generation, service)) return@post
                val transcript = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                if (transcript != null) {
                    // No state is reported on success; the transcript callback decides what
                    // happens next, for example calling speak().
                    releaseRecognizer(cancel = false)
                    onFinalTranscript(transcript)
                } else {
                    finishFailure(generation, service, SpeechRecognizer.ERROR_NO_MATCH)
                }
            }
        }

        /**
         * Blank partials are dropped before posting, and a partial that arrives after the session
         * ends is not forwarded.
         */
        override fun onPartialResults(partialResults: Bundle?) {
            val transcript = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: return
            mainHandler.post {
                if (isCurrent(generation, service)) onPartialTranscript(transcript)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private companion object {
        const val TAG = "DaybookVoice"
        /**
         * Ten seconds for the recognizer to report readiness after startListening.
         */
        const val RECOGNITION_READY_TIMEOUT_MS = 10_000L
    }
}
