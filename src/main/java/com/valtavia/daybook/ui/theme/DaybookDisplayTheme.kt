package com.valtavia.daybook.ui.theme

/** Daybook가 저장하는 앱 전용 색상 테마 모음이에요. */
enum class DaybookDisplayTheme(val persistedValue: String) {
    /**
     * persistedValue is the stored string, so renaming an entry must keep its value.
     */
    WARM("WARM"),
    SKY("SKY"),
    HIGH_CONTRAST("HIGH_CONTRAST"),
}
