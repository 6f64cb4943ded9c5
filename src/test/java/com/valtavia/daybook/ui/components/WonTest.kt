/*
 * Checks that readableWon groups digits by thousands, appends 원, and marks negatives with a
 * typographic minus sign rather than a hyphen.
 */
package com.valtavia.daybook.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class WonTest {
    @Test
    fun readableWonGroupsLargeAmountsAndMarksNegativesWithAMinusSign() {
        assertEquals("999,999,999,999원", readableWon(999_999_999_999))
        assertEquals("−12,000원", readableWon(-12_000))
        assertEquals("0원", readableWon(0))
    }
}
