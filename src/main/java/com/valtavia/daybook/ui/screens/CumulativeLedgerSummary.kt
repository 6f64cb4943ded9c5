/*
 * Holds nullable money totals for fixed date windows ending at throughDate, plus today's document
 * count.
 */
package com.valtavia.daybook.ui.screens

import java.time.LocalDate

internal data class CumulativeLedgerSummary(
    val yearToDate: Long?,
    val monthToDate: Long?,
    val previousMonth: Long?,
    val todayTotal: Long?,
    val todayCount: Int,
    val changeFromYesterday: Long?,
    val throughDate: LocalDate,
)
