/*
 * Pairs from and to dates into one value with structural equality.
 */
package com.valtavia.daybook.ui.screens

import java.time.LocalDate

data class ExportDateRange(val from: LocalDate, val to: LocalDate)
