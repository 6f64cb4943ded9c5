package com.valtavia.daybook.ui.assistant

import java.util.Comparator

internal class CreatedAtComparator : Comparator<BusinessRegistrationChatRecord> {
    /**
     * compareValues sorts a null createdAt before any non-null value.
     */
    override fun compare(a: BusinessRegistrationChatRecord, b: BusinessRegistrationChatRecord): Int = compareValues(a.createdAt, b.createdAt)
}
