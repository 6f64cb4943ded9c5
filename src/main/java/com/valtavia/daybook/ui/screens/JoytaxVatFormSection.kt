/*
 * A titled, optionally subtitled group of VAT form rows.
 */
package com.valtavia.daybook.ui.screens

data class JoytaxVatFormSection(
    val title: String,
    val subtitle: String = "",
    val rows: List<JoytaxVatFormRow>
)
