/*
 * Click handler object that forwards a reversal request for its stored collection record to the
 * open callback as SheetAction.ReverseCollection.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CollectionRecord

private class ReverseCollectionClick(private val open: (SheetAction) -> Unit, private val record: CollectionRecord) :
    () -> Unit {
    override fun invoke() {
        open(SheetAction.ReverseCollection(record))
    }
}
