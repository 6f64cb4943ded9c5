package com.valtavia.daybook.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.R
import com.valtavia.daybook.data.BUSINESS_ZONE
import com.valtavia.daybook.data.CollectionRecord
import com.valtavia.daybook.data.CustomerBalance
import com.valtavia.daybook.data.CustomerListItem
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.OpeningAccount
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalMessagingEvent
import com.valtavia.daybook.network.MessagingRequestStatus
import com.valtavia.daybook.network.PaymentRequestEventInfo
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.appBackground
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong
import java.time.Instant

/**
 * Page.CREDIT 외상 장부: what customers still owe (largest first) with 정산, the customers with
 * their history, the opening receivables and collections that can be cancelled, and the payment
 * request page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RedesignedCreditScreen(
    balances: List<CustomerBalance>,
    openings: List<OpeningAccount>,
    collections: List<CollectionRecord>,
    customers: List<CustomerListItem>,
    repo: LedgerRepository,
    api: DaybookApi,
    canWrite: Boolean,
    recoveryScopeKey: String,
    open: (SheetAction) -> Unit,
) {
    var showPaymentRequests by remember { mutableStateOf(false) }
    var historyCustomer by remember { mutableStateOf<CustomerListItem?>(null) }
    if (showPaymentRequests) {
        PaymentRequestPage(balances, customers, api, canWrite, recoveryScopeKey, open) { showPaymentRequests = false }
        return
    }
    historyCustomer?.let { customer ->
        CustomerHistoryPage(customer, balances, repo, api, canWrite, open) { historyCustomer = null }
        return
    }
    val owing = balances.filter { it.balance > 0 }
        .sortedWith { a, b -> thenByCustomerNameComparator(Comparator(::balanceDescendingComparator), a, b) }
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { Text("외상 장부", style = figmaText(32, 44, FontWeight.Bold)) }
        item(content = ComposableSingletonsRedesignedCreditScreenKt.creditDescription)
        item {
            OverviewMetric("받아야 할 외상", checkedMoneySum(owing.map { it.balance }), textStrong, caption = "거래처 ${owing.size}곳")
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { open(SheetAction.Customer(null)) }, enabled = canWrite, content = ComposableSingletonsDaybookScreensKt.addCustomerLabel)
                OutlinedButton(onClick = { open(SheetAction.Opening) }, enabled = canWrite, content = ComposableSingletonsDaybookScreensKt.openingCreditLabel)
                OutlinedButton(onClick = { showPaymentRequests = true }) { Text("외상 결제 요청") }
            }
        }
        if (owing.isEmpty()) item(content = ComposableSingletonsRedesignedCreditScreenKt.remainingEmptyState)
        items(owing, key = { "balance:${it.customerId}" }) { balance ->
            AppCard(modifier = Modifier.fillMaxWidth()) {
                CustomerBalanceCard(open, balance)
            }
        }
        item(content = ComposableSingletonsRedesignedCreditScreenKt.customerHeader)
        // A tap on a customer opens what was traded with them. Keys are unique across the whole
        // list, where a customer's id is also its balance's.
        items(customers, key = { "customer:${it.id}" }) { item ->
            AppCard(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { historyCustomer = item }) {
                CustomerListItemCard(open, item)
            }
        }
        if (openings.isNotEmpty()) item(content = ComposableSingletonsDaybookScreensKt.openingCreditCorrectionHeader)
        items(openings, key = { "opening:${it.accountId}" }) { account ->
            FigmaCard(Modifier.fillMaxWidth()) {
                Text("${account.customerName} · ${readableWon(account.balance)}")
                // Keyed on openSheet and account, so the click lambda keeps its identity across
                // recompositions until one of them changes.
                val onCancelOpening = remember(open, account) {
                    { open(SheetAction.ReverseOpening(account)) }
                }
                // Reversal is enabled only with write permission and an account version above zero.
                CreditButton(
                    text = "기초 취소",
                    onClick = onCancelOpening,
                    enabled = canWrite && account.version > 0,
                )
            }
        }
        if (collections.isNotEmpty()) item(content = ComposableSingletonsDaybookScreensKt.collectionCancellationHeader)
        items(collections, key = { "collection:${it.collectionGroupId}" }) { row ->
            FigmaCard(modifier = Modifier.fillMaxWidth()) {
                Text("${row.customerName} · ${row.businessDate} · ${readableWon(row.amount)}")
                // Keyed on openSheet and row, so recompositions reuse one click lambda for the same
                // record.
                val onCancel = remember(open, row) {
                    { open(SheetAction.ReverseCollection(row)) }
                }
                // Write permission is the only condition for cancelling; the record itself adds none.
                CreditButton(
                    text = "회수 취소",
                    onClick = onCancel,
                    enabled = canWrite,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.CustomerBalanceCard(open: (SheetAction) -> Unit, balance: CustomerBalance) = CreditBalanceRow(balance, open)

/**
 * Card body for one customer's credit row: AdaptiveRow lays out CreditCustomerItem.
 */
@Composable
private fun CustomerListItemCard(open: (SheetAction) -> Unit, customer: CustomerListItem) {
    // Full width with 8.dp spacing, matching the opening-account row.
    AdaptiveRow(
        modifier = Modifier.fillMaxWidth(),
        spacing = 8.dp,
    ) { itemModifier -> CreditCustomerItem(customer, open, itemModifier) }
}

@Composable
private fun CreditButton(text: String, onClick: () -> Unit, enabled: Boolean) = OutlinedButton(
    onClick = onClick,
    enabled = enabled,
    modifier = Modifier.heightIn(min = 56.dp),
    shape = RoundedCornerShape(999.dp),
    border = BorderStroke(1.dp, expenseRed),
    colors = ButtonDefaults.outlinedButtonColors(contentColor = expenseRed),
) { Text(text, style = figmaText(18, 26, FontWeight.SemiBold)) }

/**
 * One customer's balance and everything traded with them: ledger records, payment requests made
 * the old way (the SMS app opened) and the text messages sent from this device.
 */
@Composable
private fun CustomerHistoryPage(
    customer: CustomerListItem,
    balances: List<CustomerBalance>,
    repo: LedgerRepository,
    api: DaybookApi,
    canWrite: Boolean,
    open: (SheetAction) -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // Publishes the balance of the given customer, or 0 when the customer is not in the list.
    val balance by produceState(0L, customer, repo) {
        repo.balances.collect { value ->
            // If several balances share the customer id, the first wins; when none matches, 0L is
            // published rather than keeping the previous value.
            this.value =
                value.firstOrNull { it.customerId == customer.id }?.balance ?: 0L
        }
    }
    val activities by remember(customer.id) { repo.customerActivities(customer.id) }.collectAsState(initial = emptyList())
    val evidenceRecords by repo.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    val evidenceByDocument = evidenceRecords.associateBy { it.documentId }
    var legacyRequests by remember(customer.id) { mutableStateOf<List<PaymentRequestEventInfo>>(emptyList()) }
    var messages by remember(customer.id) { mutableStateOf<List<LocalMessagingEvent>?>(null) }
    var loadError by remember(customer.id) { mutableStateOf<String?>(null) }
    var reload by remember(customer.id) { mutableIntStateOf(0) }
    LaunchedEffect(customer.id, reload) {
        loadError = null
        messages = runCatching { api.localMessagingEvents(customer.id) }
            .onFailure { loadError = "문자 기록을 불러오지 못했습니다." }
            .getOrDefault(emptyList())
        // Requests made the old way are kept by the server; without it there are none to show.
        legacyRequests = runCatching { api.paymentRequestEvents(customer.id) }.getOrDefault(emptyList())
    }
    val rows = (activities.map { Triple(it.businessDate, it, null) } + legacyRequests.map { Triple(businessDay(it.createdAt), null, it) })
        .sortedByDescending { it.first }
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize(),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item { TextButton(onClick = onBack, content = ComposableSingletonsRedesignedCreditScreenKt.backToLedgerLabel1) }
        item {
            FigmaCard(Modifier.fillMaxWidth()) {
                Text(customer.name, style = figmaText(32, 40, FontWeight.Bold))
                Text("남은 외상 ${readableWon(balance)}", color = textMuted, style = figmaText(22, 32, FontWeight.Medium))
                val owing = balances.firstOrNull { it.customerId == customer.id && it.balance > 0 }
                Button(
                    onClick = { owing?.let { open(SheetAction.Collect(it)) } },
                    enabled = canWrite && owing != null,
                    content = ComposableSingletonsDaybookScreensKt.partialCollectionLabel,
                )
            }
        }
        item(content = ComposableSingletonsRedesignedCreditScreenKt.exchangeHistoryHeader)
        if (messages == null) item(content = ComposableSingletonsRedesignedCreditScreenKt.loadingIndicator1)
        loadError?.let { message ->
            item {
                Text(message, color = expenseRed)
                TextButton(onClick = { reload += 1 }, content = ComposableSingletonsRedesignedCreditScreenKt.reloadLabel1)
            }
        }
        if (rows.isEmpty() && messages?.isEmpty() == true) item(content = ComposableSingletonsRedesignedCreditScreenKt.noHistoryEmptyState)
        items(rows) { (_, activity, eventInfo) ->
            FigmaCard(Modifier.fillMaxWidth(), 24.dp) {
                CustomerHistoryRowContent(activity, eventInfo, evidenceByDocument)
            }
        }
        if (legacyRequests.isNotEmpty()) item(content = ComposableSingletonsRedesignedCreditScreenKt.legacyDescription)
        items(messages.orEmpty(), key = LocalMessagingEvent::eventId) { event ->
            FigmaCard(Modifier.fillMaxWidth(), 24.dp) {
                CustomerHistoryEventContent(event)
            }
        }
    }
}

// The business day of a UTC timestamp, in the zone the ledger's days run in: a message sent at
// 08:00 on 17 December in Seoul is stamped 16 December in UTC.
private fun businessDay(timestamp: String): String = Instant.parse(timestamp).atZone(BUSINESS_ZONE).toLocalDate().toString()

@Composable
private fun CustomerHistoryRowIcon(event: PaymentRequestEventInfo?, isReceivableActivity: Boolean, isReversalActivity: Boolean) {
    if (event != null) {
        ComposableSingletonsRedesignedCreditScreenKt.mailIcon()
    } else {
        Box(contentAlignment = Alignment.Center) {
            Image(
                painterResource(
                    when {
                        isReceivableActivity -> R.drawable.figma_chat_receivables
                        isReversalActivity -> R.drawable.figma_home_expense_row
                        else -> R.drawable.figma_home_sale_row
                    },
                ),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}

/** A text message sent to the customer from this device, with its send result. */
@Composable
private fun CustomerHistoryEventContent(event: LocalMessagingEvent) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Surface(
            Modifier.size(48.dp),
            shape = RoundedCornerShape(14.dp),
            color = androidx.compose.ui.graphics.Color(0xFFE9EAEE),
            content = ComposableSingletonsRedesignedCreditScreenKt.mailIcon,
        )
        androidx.compose.foundation.layout.Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val result = when (event.status) {
                MessagingRequestStatus.ACCEPTED -> "보냄"
                MessagingRequestStatus.FAILED -> "보내지 못함"
                MessagingRequestStatus.UNKNOWN, MessagingRequestStatus.PENDING -> "결과 확인 중"
            }
            Text("결제 요청 문자 · $result", style = figmaText(22, 30, FontWeight.Bold))
            Text("${overviewDate(businessDay(event.observedAt))} · ${event.recipientPhone}", color = textMuted, style = figmaText(18, 26))
        }
    }
}

// Card content of one customer history entry: either a ledger activity or a payment request event.
@Composable
private fun ColumnScope.CustomerHistoryRowContent(
    row: LedgerActivity?,
    event: PaymentRequestEventInfo?,
    evidenceByDocument: Map<String, EffectiveDocumentEvidence>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null row the membership test is false, so event entries count as neither
        // receivable nor reversal.
        val isReceivableActivity = row?.type in setOf("RECEIVABLE_COLLECTION", "COLLECTION_REVERSAL")
        // COLLECTION_REVERSAL is in both sets, which the title and sign logic below rely on.
        val isReversalActivity = row?.type in setOf("SALE_REVERSAL", "COLLECTION_REVERSAL", "OPENING_REVERSAL")
        Surface(
            Modifier.size(48.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(
                if (event != null) 0xFFE9EAEE else if (isReceivableActivity) 0xFFE6F4EA else 0xFFFDECEA
            )
        ) {
            CustomerHistoryRowIcon(
                event = event,
                isReceivableActivity = isReceivableActivity,
                isReversalActivity = isReversalActivity
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            val title = if (event != null) {
                "기존 방식 · 문자 앱 열림"
            } else {
                // Callers must pass a non-null row whenever event is null; otherwise this throws.
                val row = row!!
                val base = if (isReceivableActivity) {
                    if (isReversalActivity) "받은 돈 취소" else "받은 돈"
                } else {
                    activityLabel(row.type)
                }
                "$base · ${row.memo}"
            }
            Text(
                title,
                style = figmaText(22, 30, FontWeight.Bold)
            )
            // Event date if known, otherwise the business date plus the effective evidence label.
            val date = event?.let { overviewDate(businessDay(it.createdAt)) } ?: run {
                row!!
                // The label is dropped when no evidence type is known or its name is not an
                // EvidenceType constant, since valueOf then throws and runCatching yields null.
                // Document evidence, looked up by id without the "D:" prefix, takes priority over
                // the row's own type.
                listOfNotNull(
                    overviewDate(row.businessDate),
                    (evidenceByDocument[row.id.removePrefix("D:")]?.evidenceType?.name ?: row.evidenceType)
                        ?.let { runCatching { evidenceLabel(EvidenceType.valueOf(it)) }.getOrNull() }
                ).joinToString(" · ")
            }
            Text(date, color = textMuted, style = figmaText(18, 26))
        }
        if (row != null) {
            // Sign: RECEIVABLE_COLLECTION gives "- ", COLLECTION_REVERSAL "+ " (true xor true),
            // SALE_REVERSAL "- ", and a sale "+ ".
            Text(
                "${if (isReceivableActivity xor isReversalActivity) "- " else "+ "}${overviewMoney(row.amount)}",
                color = if (isReceivableActivity) brandBlue else expenseRed,
                style = figmaText(30, 38, FontWeight.Bold)
            )
        } else {
            // Entries without a row show a progress indicator in place of an amount.
            Surface(shape = RoundedCornerShape(8.dp), color = appBackground) {
                CircularProgressIndicator(Modifier.padding(9.dp).size(22.dp), strokeWidth = 3.dp)
            }
        }
    }
}
