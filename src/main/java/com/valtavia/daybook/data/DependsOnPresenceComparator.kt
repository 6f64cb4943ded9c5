package com.valtavia.daybook.data

import java.util.Comparator

import kotlin.comparisons.compareValues

// Entries without a dependency sort before entries that depend on another mutation.
class DependsOnPresenceComparator<T> : Comparator<T> {
    /**
     * Booleans order false before true, so all dependent entries tie with each other.
     */
    override fun compare(lhs: T, rhs: T): Int =
        compareValues(
            (lhs as OutboxEntity).dependsOn != null,
            (rhs as OutboxEntity).dependsOn != null,
        )
}
