/*
 * Bank account fields read from legacy UI 0.6 preferences.
 */
package com.valtavia.daybook.ui.theme

internal data class LegacyUi06BankPreference(
    val bankName: String,
    val accountNumber: String,
    val accountHolder: String,
)
