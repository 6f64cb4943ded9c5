/*
 * Turns Android SpeechRecognizer results into app decisions: a Korean model state from three lists
 * of locale tags, a user-facing failure with an issue category and message, how to react when a
 * model download fails, and log strings. The object holds no state, so every function gives the
 * same output for the same input. Every function that reads the tag lists goes through isKorean,
 * so they agree on which tags count as Korean. downloadFailureAction and
 * recognitionErrorDiagnostic both call failure, so a change to its mapping also changes them.
 */
package com.valtavia.daybook.voice

import android.speech.SpeechRecognizer
import java.util.Locale

object VoiceRecognitionPolicy {
    /**
     * Checks the lists in order, installed before pending before downloadable, and the first match
     * wins. For example, "ko-KR" in both installed and pending gives INSTALLED. If all three lists
     * are empty or hold no Korean tag, the result is UNSUPPORTED.
     */
    fun koreanModelState(
        installed: Collection<String>,
        pending: Collection<String>,
        downloadable: Collection<String>,
    ) = when {
        installed.any(::isKorean) -> KoreanRecognitionModelState.INSTALLED
        pending.any(::isKorean) -> KoreanRecognitionModelState.DOWNLOAD_PENDING
        downloadable.any(::isKorean) -> KoreanRecognitionModelState.DOWNLOADABLE
        else -> KoreanRecognitionModelState.UNSUPPORTED
    }

    /**
     * Each listed platform code maps to one issue, and paired codes share a category: both network
     * codes give NETWORK and both server codes give SERVICE. Any code not listed here falls to
     * UNKNOWN.
     */
    fun failure(platformError: Int): VoiceRecognitionFailure = when (platformError) {
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.NETWORK,
                message = "한국어 음성 모델을 준비하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 마이크를 눌러 주세요.",
            )
        SpeechRecognizer.ERROR_AUDIO ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.AUDIO,
                message = "마이크를 사용할 수 없습니다. 통화나 다른 녹음 앱을 종료한 뒤 다시 시도해 주세요.",
            )
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.SERVICE,
                message = "기기 내 음성 인식 서비스 연결이 끊겼습니다. 잠시 후 다시 마이크를 눌러 주세요.",
            )
        SpeechRecognizer.ERROR_CLIENT ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.CLIENT,
                message = "음성 인식을 시작하지 못했습니다. 잠시 후 다시 마이크를 눌러 주세요.",
            )
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.SILENCE,
                message = "음성이 들리지 않았습니다. 마이크 가까이에서 천천히 말씀해 주세요.",
            )
        SpeechRecognizer.ERROR_NO_MATCH ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.NO_MATCH,
                message = "말씀을 알아듣지 못했습니다. 다시 마이크를 눌러 천천히 말씀해 주세요.",
            )
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.BUSY,
                message = "다른 음성 인식이 사용 중입니다. 잠시 기다린 뒤 다시 마이크를 눌러 주세요.",
            )
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.PERMISSION,
                message = "마이크 권한이 꺼져 있습니다. 앱 설정에서 마이크 권한을 허용한 뒤 다시 시도해 주세요.",
            )
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.RATE_LIMITED,
                message = "음성 인식을 너무 자주 시작했습니다. 잠시 기다린 뒤 다시 시도해 주세요.",
            )
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.LANGUAGE_NOT_SUPPORTED,
                message = "이 기기의 음성 인식 서비스는 한국어 오프라인 인식을 지원하지 않습니다. 키보드로 질문해 주세요.",
            )
        // This is the only branch that passes shouldPrepareKoreanModel = true.
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.LANGUAGE_UNAVAILABLE,
                message = "한국어 오프라인 음성 모델이 준비되지 않았습니다. 기기 언어팩을 확인한 뒤 다시 시도해 주세요.",
                shouldPrepareKoreanModel = true,
            )
        SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.SUPPORT_CHECK_UNAVAILABLE,
                message = "한국어 음성 모델 상태를 확인하지 못했습니다. 음성 인식을 직접 시작합니다.",
            )
        SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.DOWNLOAD_EVENTS_UNAVAILABLE,
                message = "한국어 음성 모델 다운로드 상태를 확인하지 못했습니다. 잠시 후 다시 시도해 주세요.",
            )
        else ->
            VoiceRecognitionFailure(
                issue = VoiceRecognitionIssue.UNKNOWN,
                message = "기기 내 음성 인식을 시작하지 못했습니다. 잠시 후 다시 시도하거나 키보드로 질문해 주세요.",
            )
    }

    /**
     * Decides through failure() rather than by comparing codes directly. Today only
     * ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS reaches DOWNLOAD_EVENTS_UNAVAILABLE, so only that
     * code gives FALLBACK_WITHOUT_EVENTS. Every other code, unknown ones included, gives
     * SHOW_FAILURE.
     */
    fun downloadFailureAction(platformError: Int): ModelDownloadFailureAction =
        if (failure(platformError).issue == VoiceRecognitionIssue.DOWNLOAD_EVENTS_UNAVAILABLE) {
            ModelDownloadFailureAction.FALLBACK_WITHOUT_EVENTS
        } else {
            ModelDownloadFailureAction.SHOW_FAILURE
        }

    /**
     * Computes each flag on its own, unlike koreanModelState, so several flags can be true at
     * once. The label supportedKorean reports the downloadable list.
     */
    fun koreanSupportDiagnostic(
        installed: Collection<String>,
        pending: Collection<String>,
        downloadable: Collection<String>,
    ): String {
        val installedKorean = installed.any(::isKorean)
        val pendingKorean = pending.any(::isKorean)
        val downloadableKorean = downloadable.any(::isKorean)
        return "installedKorean=$installedKorean pendingKorean=$pendingKorean " +
            "supportedKorean=$downloadableKorean"
    }

    fun recognitionErrorDiagnostic(
        platformError: Int,
        phase: RecognitionSessionPhase,
    ): String {
        val failure = failure(platformError)
        // readyForSpeech is true for every phase except START_REQUESTED, and speechStarted is true
        // only for SPEECH_STARTED. So SPEECH_STARTED logs both as true.
        val readyForSpeech = phase != RecognitionSessionPhase.START_REQUESTED
        val speechStarted = phase == RecognitionSessionPhase.SPEECH_STARTED
        return "code=$platformError issue=${failure.issue} phase=$phase " +
            "readyForSpeech=$readyForSpeech speechStarted=$speechStarted"
    }

    /**
     * A null active id rejects every callback, even one whose id is also null. Otherwise the two
     * ids must be equal.
     */
    fun acceptsUtteranceCallback(
        activeUtteranceId: String?,
        callbackUtteranceId: String?,
    ): Boolean = activeUtteranceId != null && activeUtteranceId == callbackUtteranceId

    /**
     * Replaces underscores so "ko_KR" parses the same as "ko-KR". Only the language part is
     * compared, so any region or script is accepted. runCatching turns any exception from parsing
     * into false.
     */
    private fun isKorean(tag: String): Boolean =
        runCatching { Locale.forLanguageTag(tag.replace('_', '-')).language == Locale.KOREAN.language }
            .getOrDefault(false)
}
