/*
 * Wraps a record comparator so that records it ranks equal are then ordered by id, giving ties a
 * fixed order.
 */
package com.valtavia.daybook.ui.assistant

import java.util.Comparator

internal class ThenByIdComparator(
    private val thisBy: Comparator<BusinessRegistrationChatRecord>,
) : Comparator<BusinessRegistrationChatRecord> {
    override fun compare(a: BusinessRegistrationChatRecord, b: BusinessRegistrationChatRecord): Int {
        val first = thisBy.compare(a, b)
        return if (first != 0) first else compareValues(a.id, b.id)
    }
}
