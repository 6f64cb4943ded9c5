/*
 * Lists the reasons a ledger payment field can fail validation.
 */
package com.valtavia.daybook.ui.screens

internal enum class LedgerPaymentIssueReason {
    REQUIRED,
    WHOLE_WON_REQUIRED,
    OUT_OF_RANGE,
    CONFIRMATION_REQUIRED,
    EXCEEDS_TOTAL,
    EXCEEDS_BALANCE,
}
