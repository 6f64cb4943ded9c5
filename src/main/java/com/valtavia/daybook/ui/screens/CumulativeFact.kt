/*
 * Preformatted text for one labelled, dated, tagged amount, with an empty flag.
 */
package com.valtavia.daybook.ui.screens

internal data class CumulativeFact(
    val label: String,
    val date: String,
    val amount: String,
    val tag: String,
    val empty: Boolean = false,
)
