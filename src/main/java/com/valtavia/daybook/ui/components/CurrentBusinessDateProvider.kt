/*
 * Wraps currentBusinessDate as a () -> LocalDate, so it can be passed wherever a date supplier is
 * expected.
 */
package com.valtavia.daybook.ui.components

import com.valtavia.daybook.data.currentBusinessDate
import java.time.LocalDate

internal object CurrentBusinessDateProvider : () -> LocalDate {
    override fun invoke(): LocalDate = currentBusinessDate()
}
