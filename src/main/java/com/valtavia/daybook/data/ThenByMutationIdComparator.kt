/*
 * Compares with the primary comparator first, then by mutationId on ties, casting both values to
 * OutboxEntity, so it orders outbox rows only.
 */
package com.valtavia.daybook.data

import java.util.Comparator

import kotlin.comparisons.compareValues

class ThenByMutationIdComparator<T>(
    private val primary: Comparator<T>,
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val primaryResult = primary.compare(lhs, rhs)
        if (primaryResult != 0) return primaryResult

        return compareValues((lhs as OutboxEntity).mutationId, (rhs as OutboxEntity).mutationId)
    }
}
