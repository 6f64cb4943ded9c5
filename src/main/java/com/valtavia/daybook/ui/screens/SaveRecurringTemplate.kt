package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.RecurringTemplateCreateRepository
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringOccurrence
import com.valtavia.daybook.network.RecurringTemplate
import com.valtavia.daybook.network.RecurringTemplateInput

internal suspend fun saveRecurringTemplate(
    busy: MutableState<Boolean>,
    recurringAmount: MutableState<String>,
    recurringDay: MutableState<String>,
    templates: MutableState<List<RecurringTemplate>>,
    editId: MutableState<String?>,
    recurringTemplates: RecurringTemplateCreateRepository,
    api: DaybookApi,
    recurringName: MutableState<String>,
    recurringBucket: MutableState<ExpenseBucket>,
    recurringStart: MutableState<String>,
    recurringEffective: MutableState<String>,
    message: MutableState<String>,
    occurrences: MutableState<List<RecurringOccurrence>>,
    recurringError: MutableState<String>,
) {
    busy.value = true
    // Non-numeric input gives null here; the require below turns that into a failure message.
    val amount = recurringAmount.value.toLongOrNull()
    val day = recurringDay.value.toIntOrNull()
    // A null editId, or an id no longer in the list, both lead to creating a new template.
    val editing = templates.value.firstOrNull { it.id == editId.value }
    runCatching {
        require(amount != null && day != null) { "금액과 일자를 입력하세요." }
        val input = RecurringTemplateInput(
            id = editing?.id,
            name = recurringName.value,
            amountWon = amount,
            bucket = recurringBucket.value,
            dayOfMonth = day,
            effectiveFrom = recurringStart.value,
            // The effective date only applies when an existing template is edited.
            effectiveTo = if (editing == null) null else recurringEffective.value,
            version = editing?.version ?: 0,
        )
        // New templates go through the repository; edits go to the API with the template's stored
        // version.
        if (editing == null) recurringTemplates.create(input) else api.updateRecurringTemplate(editing.id, input)
    }.onSuccess {
        message.value = "고정비 예정을 저장했습니다. 아직 지출에는 반영되지 않았습니다."
        editId.value = null
        recurringName.value = ""
        recurringAmount.value = ""
        // The day resets to 1 rather than empty, so it still parses on the next save.
        recurringDay.value = "1"
        // Reloaded only after a successful save, so the list shows the stored result.
        loadRecurring(api, templates, occurrences, recurringError)
    }.onFailure { error ->
        message.value = toolFailure(error)
    }
    busy.value = false
}
