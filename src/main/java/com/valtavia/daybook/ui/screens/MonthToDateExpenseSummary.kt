package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity
import java.time.LocalDate

internal data class MonthToDateExpenseSummary(
    val rows: List<DocumentEntity>,
    val total: Long?,
    val unreviewedCount: Int,
    val monthStart: LocalDate,
    val throughDate: LocalDate,
    val unreviewedAmount: Long? = 0L,
)
