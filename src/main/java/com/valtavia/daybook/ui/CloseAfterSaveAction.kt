package com.valtavia.daybook.ui

import com.valtavia.daybook.ui.screens.LedgerEntryState

/** 저장 후 입력 상태를 닫는 콜백입니다. */
internal class CloseAfterSaveAction(private val state: LedgerEntryState) : () -> Unit {
    /**
     * Calls closeAfterSave on the captured state each time it is invoked.
     */
    override fun invoke() = state.closeAfterSave()
}
