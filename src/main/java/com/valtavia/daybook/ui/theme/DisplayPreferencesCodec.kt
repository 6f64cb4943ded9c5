/*
 * Turns stored strings back into enums; null or unknown values fall back to LARGE and WARM.
 */
package com.valtavia.daybook.ui.theme

object DisplayPreferencesCodec {
    fun fontSize(value: String?) =
        DisplayFontSize.entries.firstOrNull { it.persistedValue == value }
            ?: DisplayFontSize.LARGE

    fun theme(value: String?) =
        DaybookDisplayTheme.entries.firstOrNull { it.persistedValue == value }
            ?: DaybookDisplayTheme.WARM
}
