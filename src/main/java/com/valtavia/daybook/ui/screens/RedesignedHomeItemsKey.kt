/*
 * Maps a list index to the key of the ledger activity at that position.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.LedgerActivity

class RedesignedHomeItemsKey(
    private val key: (LedgerActivity) -> Any,
    private val items: List<LedgerActivity>,
) : (Int) -> Any? {
    /**
     * The key function must return a non-null value.
     */
    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
