package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.OptionalStringUpdate
import com.valtavia.daybook.data.SubmissionGate
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.userFacingFailure

import java.util.concurrent.CancellationException

private class CustomerFormSaveAction(
    private val repo: LedgerRepository,
    private val existing: CustomerListItem?,
    private val onDone: () -> Unit,
    private val onStateChange: (Boolean, Boolean) -> Unit,
    private val dirty: Boolean,
    private val gate: SubmissionGate,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val note: MutableState<String>,
    private val archived: MutableState<Boolean>,
    private val industry: MutableState<String>,
    private val registration: MutableState<String>,
    private val error: MutableState<String>,
    private val saving: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // Blank industry or registration text is sent as Set(null) rather than the blank
            // string, so an emptied field is stored as no value.
            repo.upsertCustomer(
                existing = existing,
                name = name.value,
                phone = phone.value,
                memo = note.value,
                archived = archived.value,
                industry = OptionalStringUpdate.Set(industry.value.ifBlank { null }),
                registrationNumber = OptionalStringUpdate.Set(registration.value.ifBlank { null }),
            )
            // Reached only when the upsert returns normally, so a failed save keeps the form open
            // with the error shown.
            onDone()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being shown as a
            // save error.
            throw e
        } catch (e: Exception) {
            error.value = userFacingFailure(UserFacingFlow.LEDGER_SAVE, e)
        } finally {
            // Runs after success, failure and cancellation alike, so the saving flag and gate are
            // always released.
            saving.value = false
            onStateChange(dirty, false)
            gate.finish()
        }
    }
}
