package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate

/** The business date typed in the entry form, as yyyy-MM-dd text; back to today after a save. */
internal class LedgerBusinessDateState(initial: String) {
    var value by mutableStateOf(initial)

    fun resetToToday(today: LocalDate) {
        value = today.toString()
    }
}
