package com.valtavia.daybook.ui.screens

import androidx.compose.runtime.ProduceStateScope

import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem

import kotlinx.coroutines.flow.FlowCollector

// Publishes the balance of the given customer, or 0 when the customer is not in the list.
private class CurrentBalanceCollector(
    private val scope: ProduceStateScope<Long>,
    private val customer: CustomerListItem
) : FlowCollector<List<CustomerBalance>> {
    override suspend fun emit(value: List<CustomerBalance>) {
        // If several balances share the customer id, the first wins; when none matches, 0L is
        // published rather than keeping the previous value.
        scope.value =
            value.firstOrNull { it.customerId == customer.id }?.balance ?: 0L
    }

}
