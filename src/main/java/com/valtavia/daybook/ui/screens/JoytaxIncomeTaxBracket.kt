/*
 * Holds one income tax bracket's label, rate and progressive deduction text.
 */
package com.valtavia.daybook.ui.screens

data class JoytaxIncomeTaxBracket(
    val label: String,
    val rate: Int,
    val progressiveDeduction: String,
)
