/*
 * Wraps a base comparator and breaks its ties by ascending createdAt, so equal-ranked entries keep
 * creation order.
 */
package com.valtavia.daybook.sync

import com.valtavia.daybook.data.OutboxEntity

internal class ThenByCreatedAtComparator(
    private val base: Comparator<OutboxEntity>,
) : Comparator<OutboxEntity> {
    override fun compare(o1: OutboxEntity, o2: OutboxEntity): Int {
        val cmp = base.compare(o1, o2)
        // The base result wins whenever it is nonzero; only ties fall through to the createdAt
        // comparison.
        if (cmp != 0) return cmp
        return compareValues(o1.createdAt, o2.createdAt)
    }
}
