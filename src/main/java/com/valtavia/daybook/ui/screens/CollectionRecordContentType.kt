/*
 * Turns a per-record content-type function into an index lookup by applying contentType to
 * items[i].
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.CollectionRecord

class CollectionRecordContentType(
    private val contentType: (CollectionRecord) -> Any?,
    private val items: List<CollectionRecord>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
