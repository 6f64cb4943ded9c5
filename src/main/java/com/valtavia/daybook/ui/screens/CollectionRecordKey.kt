/*
 * Turns a per-record key function into an index lookup by applying key to items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CollectionRecord

class CollectionRecordKey(
    private val key: (CollectionRecord) -> Any,
    private val items: List<CollectionRecord>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
