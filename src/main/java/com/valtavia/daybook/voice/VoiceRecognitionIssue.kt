package com.valtavia.daybook.voice

/**
 * Categories of voice recognition failure, from transport, audio and permission problems to
 * language support.
 */
enum class VoiceRecognitionIssue {
    NETWORK,
    AUDIO,
    SERVICE,
    CLIENT,
    SILENCE,
    NO_MATCH,
    BUSY,
    PERMISSION,
    RATE_LIMITED,
    LANGUAGE_NOT_SUPPORTED,
    LANGUAGE_UNAVAILABLE,
    SUPPORT_CHECK_UNAVAILABLE,
    DOWNLOAD_EVENTS_UNAVAILABLE,
    UNKNOWN
}
