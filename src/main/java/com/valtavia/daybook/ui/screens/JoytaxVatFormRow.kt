/*
 * One row of a VAT form as display data: optional amount and tax texts for the input and output
 * sides, plus a rate, a total flag and help text.
 */
package com.valtavia.daybook.ui.screens

data class JoytaxVatFormRow(
    val number: Int,
    val label: String,
    val amountInput: String? = null,
    val taxInput: String? = null,
    val amountOutput: String? = null,
    val taxOutput: String? = null,
    val rate: String = "",
    val total: Boolean = false,
    val help: String? = null
)
