/*
 * Shows one ledger activity as a full-screen popup: a header card with its type, title and signed
 * amount, a detail card of labelled rows, and a bottom bar to close it or start a reversal. The
 * activity's own fields render at once, while the item label, payments and receivable for its
 * document are loaded by a coroutine into remembered state. That state also holds loading and
 * failure flags, and the retry counter re-runs the load. Layout switches between stacked and
 * side-by-side forms from the available width and, for the bottom buttons, the font scale. Every
 * labelled row goes through DetailValue, which picks its own layout from its width.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EffectiveReceivable
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.ExpenseBucket
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.PaymentEntity
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.appBackground
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

@Composable
fun LedgerActivityDetail(
    activity: LedgerActivity,
    document: DocumentEntity?,
    repo: LedgerRepository,
    canWrite: Boolean,
    dismiss: () -> Unit,
    open: (SheetAction) -> Unit
) {
    val evidenceRecords by repo.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    // The effective evidence for this document is the first record whose documentId equals the
    // document's id. The collection starts from an empty list, so until the repository emits, no
    // record matches and the fallbacks below are used.
    val evidence: EffectiveDocumentEvidence? = evidenceRecords.firstOrNull { it.documentId == document?.id }
    val itemLabel = remember(activity.id, document?.id) { mutableStateOf<String?>(null) }
    // Payments and receivable are keyed only on the activity id, so a change of document alone
    // keeps the previous values until the reload replaces them.
    val payments = remember(activity.id) { mutableStateOf<List<PaymentEntity>>(emptyList()) }
    val receivable = remember(activity.id) { mutableStateOf<EffectiveReceivable?>(null) }
    // Loading starts true only when there is a document to load for. An activity without a
    // document therefore never shows the loading text.
    val isDetailLoading = remember(activity.id, document?.id) { mutableStateOf(document != null) }
    val detailLoadFailed = remember(activity.id, document?.id) { mutableStateOf(false) }
    val detailLoadAttempts = remember(activity.id) { mutableIntStateOf(0) }
    // Bumping detailLoadAttempts re-runs the load after a failure.
    LaunchedEffect(repo, activity.id, document?.id, detailLoadAttempts.intValue) {
        isDetailLoading.value = document != null
        detailLoadFailed.value = false
        try {
            itemLabel.value = document?.let { repo.itemLabelForDocument(it.id) }
            payments.value = document?.let { repo.paymentsForDocument(it.id) }.orEmpty()
            receivable.value = document?.let { repo.receivableForDocument(it.id) }
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so that a restart on a key change, or leaving the
            // composition, is not shown as a load failure.
            throw cancellation
        } catch (exception: Exception) {
            detailLoadFailed.value = true
        } finally {
            // The finally block clears the loading flag on success, failure or cancellation, so
            // the UI never stays in the loading state after the coroutine ends.
            isDetailLoading.value = false
        }
    }
    // This decides only the wording of the counterparty and amount rows (supplier/spent versus
    // customer/sold). The colour comes from activityIsPositive.
    val isExpense = activity.type in setOf("EXPENSE", "EXPENSE_REVERSAL")
    val tint = if (activityIsPositive(activity.type)) brandBlue else expenseRed
    // Only sale and expense documents can be reversed. For any other kind, or with no document,
    // the action is null and the reverse button is not drawn at all.
    val reverseAction = when (document?.kind) {
        DocumentKind.SALE -> SheetAction.ReverseSale(document)
        DocumentKind.EXPENSE -> SheetAction.ReverseExpense(document)
        else -> null
    }
    // Evidence is taken in a fixed order: the effective record first, then the document's own
    // type, then the activity's raw string. The raw string is used only when there is no document
    // at all, so a document with a null type shows no evidence row. An unknown raw name makes
    // valueOf throw, and runCatching turns that into null, so the row is hidden rather than
    // crashing.
    val evidenceType = evidence?.evidenceType
        ?: if (document != null) document.evidenceType else activity.evidenceType?.let { raw ->
            runCatching { EvidenceType.valueOf(raw) }.getOrNull()
        }
    // The known tax category codes map to Korean labels. A null category or any other code,
    // including the case with no document, shows the "unconfirmed" label.
    val taxCategory = when (document?.taxCategory) {
        "TAXABLE" -> "과세"
        "ZERO_RATED" -> "영세율"
        "EXEMPT" -> "면세"
        else -> "미확인"
    }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both conditions must hold. At 360dp with a font scale of 1.5 the buttons stack, while at
        // 360dp with a scale of 1.0 they stay in a row.
        val compactActions = maxWidth < 400.dp && density.fontScale > 1.3f
        // Taps outside do not close the popup; only back press and the two close buttons call
        // dismiss. Clipping is off so the content can use the size measured by the outer box.
        Popup(
            alignment = Alignment.TopEnd,
            onDismissRequest = dismiss,
            properties = PopupProperties(
                focusable = true,
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                clippingEnabled = false
            )
        ) {
            // The Surface is sized to the outer BoxWithConstraints' maxWidth and maxHeight, so the
            // popup covers the area the caller gave this composable.
            Surface(
                modifier = Modifier.width(maxWidth).height(maxHeight).testTag("ledger-detail"),
                shape = RoundedCornerShape(0.dp),
                color = appBackground
            ) {
                Column {
                    // The scrolling body takes weight 1f, so it gets only the height left after
                    // the bottom button bar, and that bar stays fixed while the content scrolls.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(start = 32.dp, top = 16.dp, end = 32.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        TextButton(
                            onClick = dismiss,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                            modifier = Modifier
                                .heightIn(min = 56.dp)
                                .semantics { contentDescription = "상세 닫기" }
                        ) { Text("목록", style = figmaText(22, 32)) }
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, outlineGray),
                            shadowElevation = 2.dp
                        ) {
                            BoxWithConstraints(Modifier.fillMaxWidth()) {
                                // Below 600dp the identity block and the amount stack vertically.
                                // From 600dp up they share a row, with the amount on the right.
                                val stackedHeader = maxWidth < 600.dp
                                // The identity block is built once as a ColumnScope lambda so that
                                // both header layouts render the same badge, title and date line.
                                val identity: @Composable ColumnScope.() -> Unit = {
                                    Surface(
                                        shape = RoundedCornerShape(8.dp),
                                        color = tint.copy(alpha = 0.12f)
                                    ) {
                                        Text(
                                            text = activityLabel(activity.type),
                                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                                            color = tint,
                                            style = figmaText(18, 26, FontWeight.Medium)
                                        )
                                    }
                                    Text(
                                        text = itemLabel.value?.takeIf(String::isNotBlank)
                                            ?: activity.memo.takeIf(String::isNotBlank)
                                            ?: activityLabel(activity.type),
                                        color = textStrong,
                                        style = figmaText(32, 40, FontWeight.Bold)
                                    )
                                    Text(
                                        text = "${activity.businessDate.replace('-', '.')} · ${activity.customerName?.takeIf(String::isNotBlank) ?: "거래처 미지정"}",
                                        color = textMuted,
                                        style = figmaText(20, 30)
                                    )
                                }
                                // The sign prefix follows the same activityIsPositive test as the
                                // tint, so colour and sign always agree.
                                val signedAmount =
                                    if (activityIsPositive(activity.type)) "+ " else "- "
                                if (stackedHeader) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                                        verticalArrangement = Arrangement.spacedBy(12.dp)
                                    ) {
                                        identity()
                                        Text(
                                            "$signedAmount${readableWon(activity.amount)}",
                                            color = tint,
                                            style = figmaText(40, 48, FontWeight.Bold)
                                        )
                                    }
                                } else {
                                    Row(
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 32.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(4.dp),
                                            content = identity
                                        )
                                        Text(
                                            "$signedAmount${readableWon(activity.amount)}",
                                            color = tint,
                                            style = figmaText(56, 64, FontWeight.Bold)
                                        )
                                    }
                                }
                            }
                        }
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White,
                            border = BorderStroke(1.dp, outlineGray),
                            shadowElevation = 2.dp
                        ) {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                                verticalArrangement = Arrangement.spacedBy(16.dp)
                            ) {
                                DetailSectionTitle("거래 내용")
                                DetailValue(if (isExpense) "공급처" else "거래처", activity.customerName?.takeIf(String::isNotBlank) ?: "미지정")
                                DetailValue(if (isExpense) "쓴 금액" else "판 금액", readableWon(activity.amount), emphasis = true)
                                // The received and outstanding amounts show only after a
                                // successful load for a document. Before that, on failure, or with
                                // no receivable, the rows are left out.
                                if (document != null && !isDetailLoading.value && !detailLoadFailed.value) {
                                    receivable.value?.let { effectiveReceivable ->
                                        DetailValue("지금까지 받은 돈", readableWon(effectiveReceivable.netReceivedAmount), emphasis = true)
                                        DetailValue("남은 외상", readableWon(effectiveReceivable.receivableAmount))
                                    }
                                }
                                // Each payment method maps to a label, and duplicates are dropped
                                // before joining. Two cash payments and one card payment give "현금
                                // · 카드", in the order the methods first appear. The when has no
                                // else branch, so it must cover every PaymentMethod value for this
                                // to compile.
                                if (document != null && !isDetailLoading.value && !detailLoadFailed.value && payments.value.isNotEmpty()) DetailValue("결제수단", payments.value.map { payment -> when (payment.method) { PaymentMethod.CASH -> "현금"; PaymentMethod.CARD -> "카드"; PaymentMethod.TRANSFER -> "계좌이체" } }.distinct().joinToString(" · "))
                                evidenceType?.let { DetailValue("증빙", evidenceLabel(it)) }
                                // For a document, the item row has three states: loading text, a
                                // failure message with a retry button, or the loaded label. An
                                // activity without a document shows its memo instead.
                                if (document != null) {
                                    when {
                                        isDetailLoading.value -> Text("거래 세부 정보를 불러오는 중…", color = textMuted)
                                        detailLoadFailed.value -> {
                                            Text("품목과 결제 정보를 불러오지 못했습니다.", color = textMuted)
                                            TextButton(
                                                onClick = remember(detailLoadAttempts) {
                                                    { detailLoadAttempts.intValue += 1 }
                                                },
                                                content = { Text("다시 시도") }
                                            )
                                        }
                                        else -> DetailValue(
                                            "품목·내용",
                                            itemLabel.value?.takeIf(String::isNotBlank) ?: "입력한 품목이 없습니다"
                                        )
                                    }
                                } else DetailValue("품목·내용", activity.memo.takeIf(String::isNotBlank) ?: "입력한 내용이 없습니다")
                                // The business date is shown in long Korean form, and the raw
                                // string is shown when it does not parse.
                                DetailValue("적은 날", ledgerDetailDate(activity.businessDate))
                                if (document != null) {
                                    HorizontalDivider(color = outlineGray)
                                    DetailSectionTitle("추가 정보")
                                    // PURCHASE gets the materials/goods label, and every other
                                    // bucket gets the operating-expense label. A null bucket hides
                                    // the row.
                                    document.expenseBucket?.let { bucket -> DetailValue("지출 분류", if (bucket == ExpenseBucket.PURCHASE) "재료·물건 구입" else "운영 경비") }
                                    DetailValue("세금 구분", taxCategory)
                                }
                                // The memo section appears whenever the memo is non-blank. It does
                                // so even when the memo is already used as the header title or as
                                // the item text.
                                if (activity.memo.isNotBlank()) {
                                    HorizontalDivider(color = outlineGray)
                                    DetailSectionTitle("메모")
                                    Text(activity.memo, color = textStrong, style = figmaText(20, 30))
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                    // For a non-reversible activity this lambda emits nothing. In the row layout
                    // the close button is then the only weighted child and takes the full width.
                    val reverseButton: @Composable (Modifier) -> Unit = { modifier ->
                        reverseAction?.let { action ->
                            val actionHandler = remember(open, action) { { open(action) } }
                            OutlinedButton(
                                onClick = actionHandler,
                                modifier = modifier.heightIn(min = 96.dp),
                                enabled = canWrite && document?.confirmedSeq != null,
                                shape = RoundedCornerShape(100.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = expenseRed),
                                border = BorderStroke(1.dp, expenseRed)
                            ) {
                                // Sale documents get the return/refund wording. Expense documents,
                                // the only other kind that reaches this point, get the
                                // cancel/refund wording.
                                Text(
                                    if (document?.kind == DocumentKind.SALE) "반품·환불" else "취소·환급",
                                    style = figmaText(22, 32, FontWeight.Bold)
                                )
                            }
                        }
                    }
                    val closeButton: @Composable (Modifier) -> Unit = { modifier ->
                        Button(
                            onClick = dismiss,
                            modifier = modifier.heightIn(min = 96.dp),
                            shape = RoundedCornerShape(100.dp),
                            content = { Text("목록으로 돌아가기", style = figmaText(24, 32, FontWeight.Bold)) }
                        )
                    }
                    // In the compact layout the close button comes first and both span the full
                    // width. Otherwise they share one row in a 2:1 ratio, so 600dp of row width
                    // gives 400dp and 200dp with no gap between them.
                    if (compactActions) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            closeButton(Modifier.fillMaxWidth())
                            reverseButton(Modifier.fillMaxWidth())
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            closeButton(Modifier.weight(2f))
                            reverseButton(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailSectionTitle(text: String) {
    // A bold heading that separates groups of detail rows inside the detail card.
    Text(text, color = textStrong, style = figmaText(26, 34, FontWeight.Bold))
}

/**
 * Formats dates as year, month and day with the short weekday name, using Korean words and day
 * names.
 */
private val ledgerDetailDateFormatter = DateTimeFormatter.ofPattern("yyyy년 M월 d일 (E)", Locale.KOREAN)

/**
 * LocalDate.parse accepts only ISO yyyy-MM-dd. Any other input, such as a value with a time part,
 * throws, and getOrElse returns the original string unchanged.
 */
private fun ledgerDetailDate(value: String): String =
    runCatching { LocalDate.parse(value).format(ledgerDetailDateFormatter) }.getOrElse { value }

/**
 * A label/value row that measures its own width. Below 520dp the label sits above the value;
 * otherwise the label takes a fixed 200dp column and the value fills the rest.
 */
@Composable
private fun DetailValue(label: String, value: String, emphasis: Boolean = false) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        if (maxWidth < 520.dp) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(label, color = textMuted, style = figmaText(18, 26, FontWeight.Medium))
                Text(
                    value,
                    color = textStrong,
                    style = figmaText(if (emphasis) 26 else 22, if (emphasis) 34 else 32, if (emphasis) FontWeight.Bold else FontWeight.Medium)
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, modifier = Modifier.width(200.dp), color = textMuted, style = figmaText(20, 30, FontWeight.Medium))
                Text(
                    value,
                    modifier = Modifier.weight(1f),
                    color = textStrong,
                    style = figmaText(if (emphasis) 30 else 24, if (emphasis) 38 else 32, if (emphasis) FontWeight.Bold else FontWeight.Medium)
                )
            }
        }
    }
}
