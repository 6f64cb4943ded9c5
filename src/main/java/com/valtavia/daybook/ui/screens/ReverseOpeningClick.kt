/*
 * Click handler object that forwards a reversal request for its stored opening account to the open
 * callback as SheetAction.ReverseOpening.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.OpeningAccount

private class ReverseOpeningClick(private val open: (SheetAction) -> Unit, private val account: OpeningAccount) :
    () -> Unit {
    override fun invoke() {
        open(SheetAction.ReverseOpening(account))
    }
}
