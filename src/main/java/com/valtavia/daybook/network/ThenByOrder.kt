/*
 * Uses the wrapped comparator, then natural string order, so distinct keys never compare as equal.
 */
package com.valtavia.daybook.network

import kotlin.comparisons.compareValues

internal class ThenByOrder(
    private val thenBy: Comparator<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a, b)
}
