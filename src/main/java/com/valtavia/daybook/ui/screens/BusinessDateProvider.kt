/*
 * Supplies a callable that returns a fresh currentBusinessDate() on every invocation.
 */
package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.currentBusinessDate

import java.time.LocalDate

private object BusinessDateProvider : () -> LocalDate {
    override fun invoke(): LocalDate = currentBusinessDate()
}
