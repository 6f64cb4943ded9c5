package com.valtavia.daybook.voice

/**
 * The responses available after a model download fails.
 */
enum class ModelDownloadFailureAction {
    FALLBACK_WITHOUT_EVENTS,
    SHOW_FAILURE
}
