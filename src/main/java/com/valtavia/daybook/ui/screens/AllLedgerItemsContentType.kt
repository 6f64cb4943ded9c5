/*
 * Maps a list index to the content type of the ledger activity at that position.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.LedgerActivity

class AllLedgerItemsContentType(
    private val contentType: (LedgerActivity) -> Any?,
    private val items: List<LedgerActivity>,
) : (Int) -> Any? {
    /**
     * An index outside the list makes get throw.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
