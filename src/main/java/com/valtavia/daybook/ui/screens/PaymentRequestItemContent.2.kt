package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.MessagingServiceStatus
import com.valtavia.daybook.network.PendingMessagingRequest

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one payment-request row of a lazy list. The state holders are shared by every row, so
 * each row reads their current values while it composes.
 */
private class PaymentRequestItemContent(
    private val items: List<CustomerBalance>,
    private val customers: List<CustomerListItem>,
    private val canWrite: Boolean,
    private val recoveryScopeKey: String,
    private val open: (SheetAction) -> Unit,
    private val recoveries: MutableState<List<PendingMessagingRequest>>,
    private val recoveryLoaded: MutableState<Boolean>,
    private val operationBusy: MutableState<Boolean>,
    private val recoveryError: MutableState<String?>,
    private val backGate: PaymentRequestBackGate,
    private val scope: CoroutineScope,
    private val api: DaybookApi,
    private val results: MutableState<Map<String, String>>,
    private val resubmitAllowed: MutableState<Boolean>,
    private val gentle: MutableState<Boolean>,
    private val bankLine: MutableState<String>,
    private val serviceStatus: MutableState<MessagingServiceStatus?>,
    private val profileLoaded: MutableState<Boolean>,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; any other index throws.
        val item = items[index]
        // Null when no customer has this row's customerId; the null is passed to the draft as is.
        val customer = customers.firstOrNull { it.id == item.customerId }
        // Reading the values during composition makes this row recompose when they change.
        val gentle = gentle.value
        val bankLine = bankLine.value
        // 쓰기 권한이 있고 서비스가 켜져 있으며 프로필과 회수 목록이 로딩됐고, 회수 오류나 진행 중인 작업,
        // 이 고객의 보류 회수 요청이 없을 때만 보낼 수 있다.
        val canSend = canWrite &&
            serviceStatus.value.let { it != null && it.enabled && it.available } &&
            profileLoaded.value && recoveryLoaded.value &&
            recoveryError.value == null && !operationBusy.value &&
            recoveries.value.none { it.customerId == item.customerId }
        // The remember keys are the state holders, not their values. The send action is rebuilt
        // only when a holder, canWrite, backGate, scope or api changes.
        PaymentRequestDraft(
            item,
            customer,
            gentle,
            bankLine,
            canSend,
            operationBusy.value,
            results.value[item.customerId],
            recoveryScopeKey,
            open,
            remember(
                recoveries,
                canWrite,
                recoveryLoaded,
                operationBusy,
                recoveryError,
                backGate,
                this.scope,
                api,
                results,
                resubmitAllowed,
            ) {
                PaymentRequestSendAction(
                    recoveries = recoveries,
                    canWrite = canWrite,
                    backGate = backGate,
                    scope = this.scope,
                    serviceStatus = this.serviceStatus,
                    profileLoaded = this.profileLoaded,
                    recoveryLoaded = recoveryLoaded,
                    operationBusy = operationBusy,
                    recoveryError = recoveryError,
                    api = api,
                    results = results,
                    resubmitAllowed = resubmitAllowed,
                )
            },
        )
    }
}
