package com.valtavia.daybook.data

// Orders outbox entries without a dependency before those that depend on another entry
class OutboxDependsOnComparator : Comparator<OutboxEntity> {
    override fun compare(
        left: OutboxEntity,
        right: OutboxEntity
    ): Int = compareValues(left.dependsOn != null, right.dependsOn != null)
}
