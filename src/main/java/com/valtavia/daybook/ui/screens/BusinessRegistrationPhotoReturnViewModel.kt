/*
 * Keeps the latest returned source in a StateFlow and, as a Bundle, in SavedStateHandle, so it
 * survives activity recreation and process death. Construction restores the Bundle and discards it
 * when any field fails validation.
 */
package com.valtavia.daybook.ui.screens

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class BusinessRegistrationPhotoReturnViewModel(
    private val savedState: SavedStateHandle,
) : ViewModel() {
    private val mutableReturned = MutableStateFlow(
        savedState.get<Bundle>(SAVED_RETURN)?.toReturned(),
    )
    val returned: StateFlow<ReturnedBusinessSource?> = mutableReturned.asStateFlow()

    @Synchronized
    fun publish(value: ReturnedBusinessSource) {
        // Saved state is written before the flow, with both updates under the instance monitor.
        savedState[SAVED_RETURN] = value.toBundle()
        mutableReturned.value = value
    }

    @Synchronized
    fun clear() {
        savedState.remove<Bundle>(SAVED_RETURN)
        mutableReturned.value = null
    }

    fun current(): ReturnedBusinessSource? = mutableReturned.value

    private fun ReturnedBusinessSource.toBundle() = Bundle().apply {
        putString(FIELD_ID, id)
        putString(FIELD_SCOPE_HASH, scopeHash)
        putString(FIELD_OUTCOME, outcome.name)
    }

    private fun Bundle.toReturned(): ReturnedBusinessSource? {
        // Fields are checked by shape only: the id must be 36 lowercase hex-or-hyphen characters
        // and the hash 64 lowercase hex characters; any mismatch yields null.
        val id = getString(FIELD_ID)?.takeIf { UUID_PATTERN.matches(it) } ?: return null
        val scopeHash = getString(FIELD_SCOPE_HASH)?.takeIf { HASH_PATTERN.matches(it) } ?: return null
        // An outcome name missing from the enum makes valueOf throw, and runCatching turns that
        // into null.
        val outcome = getString(FIELD_OUTCOME)?.let {
            runCatching { BusinessRegistrationReturnOutcome.valueOf(it) }.getOrNull()
        } ?: return null
        return ReturnedBusinessSource(
            id = id,
            scopeHash = scopeHash,
            outcome = outcome,
        )
    }

    private companion object {
        const val SAVED_RETURN = "business-registration-photo-return-v1"
        const val FIELD_ID = "id"
        const val FIELD_SCOPE_HASH = "scope_hash"
        const val FIELD_OUTCOME = "outcome"
        val UUID_PATTERN = Regex("[0-9a-f-]{36}")
        val HASH_PATTERN = Regex("[0-9a-f]{64}")
    }
}
