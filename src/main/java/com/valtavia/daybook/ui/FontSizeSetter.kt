/*
 * Wraps a display preferences store as a plain function, so a font-size choice can be passed as a
 * callback.
 */
package com.valtavia.daybook.ui

import com.valtavia.daybook.ui.theme.DisplayFontSize
import com.valtavia.daybook.ui.theme.DisplayPreferencesStore

/** 글자 크기 선택을 저장하는 작은 setter입니다. */
internal class FontSizeSetter(private val store: DisplayPreferencesStore) : (DisplayFontSize) -> Unit {
    /**
     * Each call writes the chosen size straight to the store.
     */
    override fun invoke(fontSize: DisplayFontSize) = store.setFontSize(fontSize)
}
