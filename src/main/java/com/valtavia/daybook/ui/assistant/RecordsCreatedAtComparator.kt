/*
 * Orders receipt chat records by createdAt ascending; equal timestamps compare as equal, with no
 * tiebreak.
 */
package com.valtavia.daybook.ui.assistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class RecordsCreatedAtComparator : Comparator<ReceiptChatRecord> {
    override fun compare(
        a: ReceiptChatRecord,
        b: ReceiptChatRecord,
    ): Int = compareValues(a.createdAt, b.createdAt)
}
