/*
 * Input modes for the income tax form, each with a wire string and a display label.
 */
package com.valtavia.daybook.ui.screens

internal enum class IncomeTaxFormMode(val wire: String, val label: String) {
    MANUAL("MANUAL", "직접 입력"),
    LEDGER("LEDGER", "장부에서 불러오기"),
    SAMPLE("SAMPLE", "샘플 보기");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "ledger" or any unknown value falls back to
         * MANUAL.
         */
        fun fromWire(value: String): IncomeTaxFormMode = entries.firstOrNull { it.wire == value } ?: MANUAL
    }
}
