/*
 * Pairs a start date and an end date for a span of sales.
 */
package com.valtavia.daybook.ui.screens

import java.time.LocalDate

internal data class SalesDateRange(val start: LocalDate, val end: LocalDate)
