/*
 * Display font size and theme read from legacy UI 0.6 preferences.
 */
package com.valtavia.daybook.ui.theme

internal data class LegacyUi06DisplayPreferences(
    val fontSize: DisplayFontSize,
    val theme: DaybookDisplayTheme,
)
