package com.valtavia.daybook.ui.theme

/** 사용자가 고를 수 있는 앱 전용 글자 크기예요. */
enum class DisplayFontSize(val persistedValue: String, val scaleFactor: Float) {
    /**
     * DaybookTheme divides by LARGE's factor, so LARGE means system size.
     */
    NORMAL("NORMAL", 1.0f),
    LARGE("LARGE", 1.15f),
    EXTRA_LARGE("EXTRA_LARGE", 1.30f),
}
