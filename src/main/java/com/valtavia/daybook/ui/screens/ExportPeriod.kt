/*
 * Names four export periods: three fixed ones plus a CUSTOM choice.
 */
package com.valtavia.daybook.ui.screens

enum class ExportPeriod { THIS_MONTH, LAST_MONTH, THIS_YEAR, CUSTOM }
