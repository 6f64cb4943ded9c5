/*
 * Sets the saved-notice state only when a sheet action is present; with a null sheet, both the
 * flag and the message stay unchanged.
 */
package com.valtavia.daybook.ui

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.ui.screens.SheetAction

fun showSavedNotice(
    sheet: SheetAction?,
    savedNotice: MutableState<Boolean>,
    savedNoticeMessage: MutableState<String>
) {
    if (sheet != null) {
        savedNotice.value = false
        savedNoticeMessage.value = "저장했어요. 장부에서 확인해 보세요."
    }
}
