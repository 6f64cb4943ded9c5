/*
 * Fixed sales periods, each with a Korean label for display.
 */
package com.valtavia.daybook.ui.screens

internal enum class SalesPeriod(val label: String) { TODAY("오늘"), WEEK("이번 주"), MONTH("이번 달") }
