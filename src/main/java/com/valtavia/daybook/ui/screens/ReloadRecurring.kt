package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringOccurrence
import com.valtavia.daybook.network.RecurringTemplate

internal suspend fun reloadRecurring(
    api: DaybookApi,
    templates: MutableState<List<RecurringTemplate>>,
    occurrences: MutableState<List<RecurringOccurrence>>,
    recurringError: MutableState<String>,
) {
    // Delegates with the same state holders, so callers share loadRecurring's loading and error
    // handling.
    loadRecurring(api, templates, occurrences, recurringError)
}
