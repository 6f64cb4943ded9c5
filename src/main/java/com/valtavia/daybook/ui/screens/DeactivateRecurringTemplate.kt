package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringOccurrence
import com.valtavia.daybook.network.RecurringTemplate

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.deactivateRecurringTemplate(
    busy: MutableState<Boolean>,
    api: DaybookApi,
    template: RecurringTemplate,
    message: MutableState<String?>,
    templates: MutableState<List<RecurringTemplate>>,
    occurrences: MutableState<List<RecurringOccurrence>>,
    recurringError: MutableState<String?>,
) {
    // busy is set before the call and cleared at the end after both outcomes, because runCatching
    // turns a thrown error into a failure result.
    busy.value = true
    runCatching {
        // The stop starts at the first day of next month and sends the template version this
        // screen last loaded.
        api.deactivateRecurringTemplate(
            templateId = template.id,
            expectedTemplateVersion = template.version,
            effectiveFrom = nextMonthStart(),
        )
    }.onSuccess {
        message.value = "다음 달부터 고정비 예정을 중지합니다."
        // Reload so the template and occurrence lists show the change.
        loadRecurring(api, templates, occurrences, recurringError)
    }.onFailure {
        message.value = it.toolFailure()
    }
    busy.value = false
}
