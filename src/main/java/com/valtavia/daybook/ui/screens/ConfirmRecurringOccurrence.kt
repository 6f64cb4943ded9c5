package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.MutableState

import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.RecurringOccurrence
import com.valtavia.daybook.network.RecurringOccurrenceConfirmation
import com.valtavia.daybook.network.RecurringTemplate

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.confirmRecurringOccurrence(
    actualAmount: MutableState<String>,
    busy: MutableState<Boolean>,
    api: DaybookApi,
    occurrence: RecurringOccurrence,
    actualMethod: MutableState<PaymentMethod>,
    actualMemo: MutableState<String>,
    syncNow: () -> Unit,
    message: MutableState<String?>,
    selectedOccurrence: MutableState<RecurringOccurrence?>,
    templates: MutableState<List<RecurringTemplate>>,
    occurrences: MutableState<List<RecurringOccurrence>>,
    recurringError: MutableState<String?>,
) {
    // toLongOrNull gives null for blank, decimal or out-of-range text; the require below turns
    // that into the shown failure message instead of a crash.
    val amount = actualAmount.value.toLongOrNull()
    busy.value = true
    runCatching {
        require(amount != null) { "실제 금액을 입력하세요." }
        api.confirmRecurringOccurrence(
            RecurringOccurrenceConfirmation(
                id = UUID.randomUUID().toString(),
                templateId = occurrence.templateId,
                scheduledDate = occurrence.date,
                expectedTemplateVersion = occurrence.templateVersion,
                actualExpenseId = UUID.randomUUID().toString(),
                localIdempotencyKey = UUID.randomUUID().toString(),
                actualAmount = amount,
                actualPaymentMethod = actualMethod.value,
                actualDate = occurrence.date,
                actualMemo = actualMemo.value,
            ),
        )
    }.onSuccess {
        message.value = "고정비 예정을 실제 지출로 한 번 기록했습니다."
        // The selection is cleared only on success, so after a failure the same occurrence stays
        // selected for another try.
        selectedOccurrence.value = null
        loadRecurring(api, templates, occurrences, recurringError)
        // Sync runs only after a successful confirm, once the recurring lists have been reloaded.
        syncNow()
    }.onFailure {
        message.value = it.toolFailure()
    }
    busy.value = false
}
