/*
 * Adapts the display preferences store into a callback that saves a theme choice.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.ui.theme.DaybookDisplayTheme
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore

/** 테마 선택을 저장하는 setter입니다. */
internal class ThemeSetter(private val store: DisplayPreferencesStore) : (DaybookDisplayTheme) -> Unit {
    /**
     * Delegates directly to setTheme on each call.
     */
    override fun invoke(theme: DaybookDisplayTheme) = store.setTheme(theme)
}
