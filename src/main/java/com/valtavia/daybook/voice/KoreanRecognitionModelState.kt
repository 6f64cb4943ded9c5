package com.valtavia.daybook.voice

/**
 * The availability states of the Korean recognition model.
 */
enum class KoreanRecognitionModelState {
    INSTALLED,
    DOWNLOAD_PENDING,
    DOWNLOADABLE,
    UNSUPPORTED
}
