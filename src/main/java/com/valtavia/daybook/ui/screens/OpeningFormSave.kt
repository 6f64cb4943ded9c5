/*
 * Posts an opening entry from the form's state values; success calls onSaved, and failure writes a
 * user-facing message into error.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SubmissionGate
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure

internal suspend fun saveOpeningForm(
    repository: LedgerRepository,
    customer: MutableState<String>,
    value: Long?,
    date: MutableState<String>,
    reference: MutableState<String>,
    memo: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
    dirty: Boolean,
    onStateChange: (Boolean, Boolean) -> Unit,
    onSaved: () -> Unit,
    gate: SubmissionGate,
) {
    runCatching {
        // A null value throws here and is caught by runCatching, so it is reported like a
        // repository failure.
        repository.postOpening(customer.value, value!!, date.value, reference.value, memo.value)
    }.onSuccess { onSaved() }
        .onFailure { error.value = userFacingFailure(UserFacingFlow.LEDGER_SAVE, it) }
    // These run after either outcome: saving ends, the caller's dirty flag passes through with
    // false, and gate.finish() is called.
    saving.value = false
    onStateChange(dirty, false)
    gate.finish()
}
