/*
 * Uses the wrapped comparator first and, only when it returns zero, orders the two records by
 * their id strings.
 */
package com.valtavia.daybook.ui.assistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class RecordsThenByIdComparator(
    private val thenBy: Comparator<ReceiptChatRecord>,
) : Comparator<ReceiptChatRecord> {
    override fun compare(
        a: ReceiptChatRecord,
        b: ReceiptChatRecord,
    ): Int = thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
