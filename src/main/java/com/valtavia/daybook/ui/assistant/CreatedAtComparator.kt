package com.valtavia.daybook.ui.assistant

import kotlin.comparisons.compareValues

/**
 * Orders oldest first; records with equal createdAt compare as equal. compareValues sorts a null
 * createdAt before any non-null value.
 */
internal class CreatedAtComparator : Comparator<BusinessRegistrationChatRecord> {
    override fun compare(left: BusinessRegistrationChatRecord, right: BusinessRegistrationChatRecord): Int =
        compareValues(left.createdAt, right.createdAt)
}
