/*
 * Maps tax form entry modes to wire codes and display labels, and decodes unknown or null codes as
 * LEDGER.
 */
package com.valtavia.daybook.ui.screens

enum class TaxFormMode(
    val wire: String,
    val label: String,
) {
    LEDGER("LEDGER", "장부 불러오기"),
    MANUAL("MANUAL", "직접 입력"),
    SAMPLE("SAMPLE", "샘플 보기");

    companion object {
        fun fromWire(value: String?): TaxFormMode = entries.firstOrNull { it.wire == value } ?: LEDGER
    }
}
