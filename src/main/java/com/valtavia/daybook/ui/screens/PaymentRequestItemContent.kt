package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.MessagingRecoveryPolicy
import com.valtavia.daybook.network.MessagingServiceStatus
import com.valtavia.daybook.network.PendingMessagingRequest
import com.valtavia.daybook.network.PendingMessagingStage
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope

// Card for one pending messaging request whose send result still has to be checked.
private class PaymentRequestItemContent(
    private val items: List<PendingMessagingRequest>,
    private val customers: List<CustomerListItem>,
    private val recoveryConfirm: MutableState<PendingMessagingRequest?>,
    private val canWrite: Boolean,
    private val operationBusy: MutableState<Boolean>,
    private val recoveryError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: DaybookApi,
    private val recoveries: MutableState<List<PendingMessagingRequest>>,
    private val recoveryLoaded: MutableState<Boolean>,
    private val results: MutableState<Map<String, String>>,
    private val resubmitAllowed: MutableState<Set<String>>,
    private val serviceStatus: MutableState<MessagingServiceStatus?>,
) {
    /**
     * Renders the request at index; index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val request = items[index]
        // Linear search by customerId; when no customer matches, a generic fallback label stands
        // in for the name.
        val item = customers.find { it.id == request.customerId }
        val name = item?.name ?: "거래처"
        AppCard(Modifier.fillMaxWidth()) {
            Text("$name 문자 결과 확인 필요", fontWeight = FontWeight.Bold)
            Text(request.recipientPhone, color = textMuted)
            Text(request.text, color = textMuted)
            // The note depends only on the stage: CONFIRMED gets one text, every other stage the
            // other.
            Text(
                if (request.stage == PendingMessagingStage.CONFIRMED) {
                    "전송을 시작하기 전에 저장된 요청입니다. 자동으로 보내지 않습니다."
                } else {
                    "화면을 다시 열어도 자동 재전송하지 않습니다. 이전 요청의 발송 결과만 확인합니다."
                },
                color = textMuted,
            )
            // Same-id resubmit is offered only when the policy accepts both the stage and this
            // requestId's presence in resubmitAllowed; otherwise only the result check is shown.
            if (MessagingRecoveryPolicy.canOfferSameIdResubmit(
                    request.stage,
                    request.requestId in resubmitAllowed.value
                )
            ) {
                // Beyond the common checks, a null service status disables resubmit, as does one
                // that is not both enabled and available.
                TextButton(
                    onClick = remember(recoveryConfirm, request) { recoveryConfirmClick(request, recoveryConfirm) },
                    enabled = canWrite && !operationBusy.value && recoveryError.value == null &&
                        serviceStatus.value?.let { it.enabled && it.available } == true,
                    content = { Text("같은 요청 다시 보내기") },
                )
            } else {
                // State holders are keys by identity, so a new value inside them does not rebuild
                // this lambda; canWrite and request are keyed by value.
                TextButton(
                    onClick = remember(
                        canWrite,
                        operationBusy,
                        recoveryError,
                        scope,
                        api,
                        recoveries,
                        recoveryLoaded,
                        results,
                        resubmitAllowed,
                        request,
                    ) {
                        recoveryLoadClick(
                            request,
                            canWrite,
                            scope,
                            operationBusy,
                            recoveryError,
                            api,
                            recoveries,
                            recoveryLoaded,
                            results,
                            resubmitAllowed,
                        )
                    },
                    enabled = canWrite && !operationBusy.value && recoveryError.value == null,
                    content = { Text("발송 결과 확인") },
                )
            }
            // Results are looked up by customerId, so two requests for the same customer show the
            // same result text.
            results.value[request.customerId]?.let { Text(it, color = textMuted) }
        }
    }
}
