package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.MessagingRecoveryPolicy
import com.valtavia.daybook.network.MessagingServiceStatus
import com.valtavia.daybook.network.PendingMessagingRequest
import com.valtavia.daybook.network.PendingMessagingStage
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.unit.dp

private typealias CreditLabels = ComposableSingletonsRedesignedCreditScreenKt

/** Asks before the journaled request of this row is sent again under its own id. */
internal fun recoveryConfirmClick(
    row: PendingMessagingRequest,
    recoveryConfirm: MutableState<PendingMessagingRequest?>,
): () -> Unit = PaymentRequestConfirmAction(row, recoveryConfirm)

/** Looks up the server's result of this row's journaled request. */
internal fun recoveryLoadClick(
    row: PendingMessagingRequest,
    canWrite: Boolean,
    scope: CoroutineScope,
    operationBusy: MutableState<Boolean>,
    recoveryError: MutableState<String?>,
    api: DaybookApi,
    recoveries: MutableState<List<PendingMessagingRequest>>,
    recoveryLoaded: MutableState<Boolean>,
    results: MutableState<Map<String, String?>>,
    resubmitAllowed: MutableState<Set<String>>,
): () -> Unit = PaymentRequestLookupAction(row, canWrite, scope, operationBusy, recoveryError, api, recoveries, recoveryLoaded, results, resubmitAllowed)

/**
 * 외상 결제 요청, reached from the credit page: one SMS request per customer with a balance, sent
 * through the messaging service after the text is journaled on the device, and the requests whose
 * send result is still unknown, with their result check. Back waits for a journal write in flight.
 */
@Composable
fun PaymentRequestPage(
    items: List<CustomerBalance>,
    customers: List<CustomerListItem>,
    api: DaybookApi,
    canWrite: Boolean,
    recoveryScopeKey: String,
    open: (SheetAction) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val recoveries = remember { mutableStateOf(emptyList<PendingMessagingRequest>()) }
    val recoveryLoaded = remember { mutableStateOf(false) }
    val operationBusy = remember { mutableStateOf(false) }
    val recoveryError = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf(emptyMap<String, String?>()) }
    val resubmitAllowed = remember { mutableStateOf(emptySet<String>()) }
    val gentle = remember { mutableStateOf(true) }
    val bankLine = remember { mutableStateOf("") }
    val serviceStatus = remember { mutableStateOf<MessagingServiceStatus?>(null) }
    val profileLoaded = remember { mutableStateOf(false) }
    val recoveryConfirm = remember { mutableStateOf<PendingMessagingRequest?>(null) }
    val backGate = remember(onBack) { PaymentRequestBackGate(onBack) }
    var reloadAttempt by remember { mutableStateOf(0) }
    LaunchedEffect(api, reloadAttempt) {
        runCatching { api.pendingMessagingRequests() }
            .onSuccess { recoveries.value = it; recoveryError.value = null; recoveryLoaded.value = true }
            .onFailure { recoveryError.value = it.toolFailure() }
        runCatching { api.messagingStatus() }.onSuccess { serviceStatus.value = it }
        // The deposit account goes into the text; a profile without one still lets the request go.
        runCatching { api.shopProfile() }.onSuccess { profile ->
            bankLine.value = listOf("bank_name", "bank_account_number", "bank_account_holder")
                .mapNotNull { key -> profile.optString(key).takeUnless { profile.isNull(key) || it.isBlank() } }
                .joinToString(" ")
        }
        profileLoaded.value = true
    }
    val sendAction = remember(recoveries, canWrite, recoveryLoaded, operationBusy, recoveryError, backGate, scope, api, results, resubmitAllowed) {
        PaymentRequestSendAction(
            recoveries = recoveries,
            canWrite = canWrite,
            backGate = backGate,
            scope = scope,
            serviceStatus = serviceStatus,
            profileLoaded = profileLoaded,
            recoveryLoaded = recoveryLoaded,
            operationBusy = operationBusy,
            recoveryError = recoveryError,
            api = api,
            results = results,
            resubmitAllowed = resubmitAllowed,
        )
    }
    val owing = items.filter { it.balance > 0 }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { TextButton(onClick = backGate::requestBack, content = CreditLabels.backToLedgerLabel1) }
        item(content = CreditLabels.paymentRequestHeader)
        if (!recoveryLoaded.value) {
            item(content = CreditLabels.savingStatusDescription)
            if (recoveryError.value == null) item(content = CreditLabels.loadingIndicator2)
        }
        recoveryError.value?.let { error ->
            item {
                Text(error, color = textMuted)
                TextButton(onClick = { reloadAttempt += 1 }, content = CreditLabels.reloadLabel2)
            }
        }
        // Card for one pending messaging request whose send result still has to be checked.
        items(recoveries.value, key = { it.requestId }) { request ->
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
                        content = CreditLabels.sendResultLabel,
                    )
                }
                // Results are looked up by customerId, so two requests for the same customer show the
                // same result text.
                results.value[request.customerId]?.let { Text(it, color = textMuted) }
            }
        }
        if (profileLoaded.value && bankLine.value.isEmpty()) item(content = CreditLabels.noAccountDescription)
        if (owing.isEmpty()) item(content = CreditLabels.remainingEmptyState)
        // Renders one payment-request row. The state holders are shared by every row, so each row
        // reads their current values while it composes.
        items(owing, key = { it.customerId }) { item ->
            // Null when no customer has this row's customerId; the null is passed to the draft as is.
            val customer = customers.firstOrNull { it.id == item.customerId }
            // 쓰기 권한이 있고 서비스가 켜져 있으며 프로필과 회수 목록이 로딩됐고, 회수 오류나 진행 중인 작업,
            // 이 고객의 보류 회수 요청이 없을 때만 보낼 수 있다.
            val canSend = canWrite &&
                serviceStatus.value.let { it != null && it.enabled && it.available } &&
                profileLoaded.value && recoveryLoaded.value &&
                recoveryError.value == null && !operationBusy.value &&
                recoveries.value.none { it.customerId == item.customerId }
            PaymentRequestDraft(
                item,
                customer,
                gentle.value,
                bankLine.value,
                canSend,
                operationBusy.value,
                results.value[item.customerId],
                recoveryScopeKey,
                open,
                sendAction,
            )
        }
    }
    recoveryConfirm.value?.let { row ->
        AlertDialog(
            onDismissRequest = { recoveryConfirm.value = null },
            title = CreditLabels.resendPrompt,
            text = { Text("${row.recipientPhone}\n${row.text}") },
            confirmButton = {
                TextButton(onClick = { recoveryConfirm.value = null; sendAction(row.customerId, row.recipientPhone, row.text) }, content = CreditLabels.retryConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { recoveryConfirm.value = null }, content = CreditLabels.cancelLabel1) },
        )
    }
}

/**
 * One customer's request: the receiving number and the text, both editable. The text follows the
 * balance until edited; an edited text is kept on the device (PaymentRequestRecoveryStore) until it
 * is sent, and a changed balance must be confirmed before sending.
 */
@Composable
internal fun PaymentRequestDraft(
    item: CustomerBalance,
    customer: CustomerListItem?,
    gentle: Boolean,
    bankLine: String,
    canSend: Boolean,
    busy: Boolean,
    result: String?,
    recoveryScopeKey: String,
    open: (SheetAction) -> Unit,
    send: (String, String, String) -> Unit,
) {
    val context = LocalContext.current
    val store = remember(context) { PreferencesPaymentRequestRecoveryStore(context) }
    val bank = bankLine.takeIf { it.isNotBlank() }
    var draft by remember(item.customerId) {
        val created = PaymentRequestDraftState.create(item.customerId, item.customerName, item.balance, gentle, bank)
        val saved = runCatching { store.load(recoveryScopeKey) }.getOrDefault(emptyList()).firstOrNull { it.customerId == item.customerId }
        mutableStateOf(saved?.let { created.edit(it.messageSnapshot) } ?: created)
    }
    LaunchedEffect(item.customerName, item.balance, gentle, bank) { draft = draft.update(item.customerName, item.balance, gentle, bank) }
    var phone by remember(item.customerId, customer?.phone) { mutableStateOf(customer?.phone.orEmpty()) }
    var confirming by remember { mutableStateOf(false) }
    fun keep(records: (List<PendingPaymentRequest>) -> List<PendingPaymentRequest>) = runCatching {
        store.save(recoveryScopeKey, records(store.load(recoveryScopeKey).filter { it.customerId != item.customerId }))
    }
    AppCard(Modifier.fillMaxWidth()) {
        Text("${item.customerName} · 남은 외상 ${readableWon(item.balance)}", style = figmaText(22, 32, FontWeight.Bold))
        OutlinedTextField(phone, { phone = it.take(20) }, Modifier.fillMaxWidth(), enabled = !busy, label = CreditLabels.receiverNumberLabel, singleLine = true)
        if (customer != null && phone != customer.phone.orEmpty()) {
            TextButton(onClick = { open(SheetAction.Customer(customer)) }, content = CreditLabels.saveContactLabel)
        }
        OutlinedTextField(
            draft.message,
            { value ->
                draft = draft.edit(value)
                keep { it + listOfNotNull(PendingPaymentRequest(item.customerId, UUID.randomUUID().toString(), draft.message, PaymentRequestHandoffStage.PREPARED, System.currentTimeMillis()).takeIf { draft.message.isNotBlank() }) }
            },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = CreditLabels.previewEditLabel,
        )
        if (draft.balanceNeedsReview) {
            TextButton(onClick = { draft = draft.confirmCurrentBalance() }, content = CreditLabels.recheckBalanceLabel)
        }
        Button(
            onClick = { confirming = true },
            enabled = canSend && phone.isNotBlank() && draft.handoffMessageOrNull() != null,
            content = CreditLabels.confirmNumberLabel,
        )
        result?.let { Text(it, color = textMuted) }
    }
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = CreditLabels.singleSendPrompt,
            text = { Text("$phone\n${draft.message}") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        draft.handoffMessageOrNull()?.let { message ->
                            keep { it }
                            send(item.customerId, phone, message)
                        }
                    },
                    content = CreditLabels.confirmSendLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirming = false }, content = CreditLabels.cancelLabel2) },
        )
    }
}
