/*
 * Compares with the primary comparator first, then by createdAt on ties, casting both values to
 * OutboxEntity, so it orders outbox rows only.
 */
package com.valtavia.daybook.data

import java.util.Comparator

import kotlin.comparisons.compareValues

class PreparedThenByCreatedAtComparator<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val primaryResult = primary.compare(lhs, rhs)
        if (primaryResult != 0) return primaryResult

        return compareValues((lhs as OutboxEntity).createdAt, (rhs as OutboxEntity).createdAt)
    }
}
