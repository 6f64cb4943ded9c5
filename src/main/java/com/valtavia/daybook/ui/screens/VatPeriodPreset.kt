/*
 * Pairs a label with a start and an end, all plain strings, compared by value.
 */
package com.valtavia.daybook.ui.screens

data class VatPeriodPreset(
    val label: String,
    val start: String,
    val end: String,
)
