package com.valtavia.daybook.sync

import com.valtavia.daybook.data.OutboxEntity

// push batch 순서 결정자. `dependsOn == null` (independent root) 우선,
// dependent (parent 의존) 후순위. 같은 dep 군 안에서는
// `createdAt` ASC 로 2차 정렬 (`thenBy`).
internal class DependsOnComparator : Comparator<OutboxEntity> {
    override fun compare(o1: OutboxEntity, o2: OutboxEntity): Int {
        val a = o1.dependsOn != null
        val b = o2.dependsOn != null
        // compareValues puts false before true, so rows with null dependsOn sort first. Two rows
        // of the same kind compare equal.
        return compareValues(a, b)
    }
}
