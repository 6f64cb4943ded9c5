package com.valtavia.daybook.ui.theme

/** 글자 크기와 테마를 함께 담는 표시 설정이에요. */
data class DisplayPreferences(
    val fontSize: DisplayFontSize = DisplayFontSize.LARGE,
    val theme: DaybookDisplayTheme = DaybookDisplayTheme.WARM,
)
