/*
 * Applies the wrapped comparator first and falls back to comparing id only when it reports a tie.
 */
package com.valtavia.daybook.ui.assistant

import kotlin.comparisons.compareValues

internal class CreatedAtThenIdComparator(
    private val previous: Comparator<BusinessRegistrationChatRecord>,
) : Comparator<BusinessRegistrationChatRecord> {
    /**
     * takeIf turns a zero from previous into null, so the elvis operator then compares ids.
     */
    override fun compare(left: BusinessRegistrationChatRecord, right: BusinessRegistrationChatRecord): Int =
        previous.compare(left, right).takeIf { it != 0 } ?: compareValues(left.id, right.id)
}
