/*
 * Renders the receipt recognition step: a choice between expense and sale ledgers, then a review
 * card for one uploaded attachment. The card's content follows two string-coded states: the
 * attachment's upload state and the recognition job's state. These decide which status pill,
 * failure text and action buttons appear. Small mapping helpers turn the job state, error codes,
 * warning codes, document types and payment methods into user-facing Korean text. Every action is
 * a callback supplied by the caller, so this file only decides what is shown and which buttons are
 * enabled.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.data.LocalAttachmentState
import com.valtavia.daybook.data.PaymentMethod
import com.valtavia.daybook.network.ReceiptRecognitionDraft
import com.valtavia.daybook.network.RecognitionJob
import com.valtavia.daybook.ui.components.FigmaFilterChip
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.textMuted

/**
 * A null job and a job with a null state both map to the not-started label, because the safe call
 * makes `job?.state` null either way. Any state string not listed here, including a lower-case
 * variant, gets the generic "check status" label.
 */
internal fun recognitionStatusLabel(job: RecognitionJob?): String = when (job?.state) {
    null -> "인식 시작 전"
    "QUEUED" -> "인식 대기 중"
    "RUNNING" -> "영수증 읽는 중"
    "SUCCEEDED" -> "인식 완료 · 검토 필요"
    "FAILED" -> "인식 실패 · 아래 안내 확인"
    "CANCELLED" -> "인식 취소됨 · 다시 시도 또는 직접 입력"
    else -> "인식 상태 확인 필요"
}

/**
 * Several groups of error codes share one message on purpose. Provider-busy, rate-limited,
 * budget-exhausted, authorization-revoked and provider-unavailable all show the same "automatic
 * recognition unavailable, enter manually" text. Null and unknown codes fall to the generic
 * retry-or-manual message.
 */
internal fun recognitionFailureLabel(errorCode: String?): String = when (errorCode) {
    "RECOGNITION_IMAGE_PIXEL_LIMIT",
    "RECOGNITION_PDF_PAGE_LIMIT",
    "RECOGNITION_IMAGE_FORMAT_MISMATCH",
    "RECOGNITION_PDF_ENCRYPTED",
    "RECOGNITION_PDF_INVALID",
    "RECOGNITION_IMAGE_INVALID" -> "이 파일은 읽을 수 없습니다. 다른 사진이나 PDF를 골라 주세요."
    "ATTACHMENT_EXPIRED", "ATTACHMENT_NOT_FOUND" -> "원본 보관 기간이 끝났습니다. 파일을 다시 골라 주세요."
    "RECOGNITION_PROVIDER_BUSY", "RECOGNITION_RATE_LIMITED" -> "지금은 자동 인식을 사용할 수 없습니다. 원본을 보며 직접 입력할 수 있어요."
    "RECOGNITION_DAILY_BUDGET_EXHAUSTED",
    "RECOGNITION_AUTHORIZATION_REVOKED" -> "지금은 자동 인식을 사용할 수 없습니다. 원본을 보며 직접 입력할 수 있어요."
    "RECOGNITION_PROVIDER_UNAVAILABLE" -> "지금은 자동 인식을 사용할 수 없습니다. 원본을 보며 직접 입력할 수 있어요."
    "RECOGNITION_RESULT_UNCERTAIN",
    "RECOGNITION_PROVIDER_OUTPUT_LIMIT",
    "RECOGNITION_PROVIDER_RESPONSE_INVALID",
    "RECOGNITION_PROVIDER_REQUEST_INVALID",
    "RECOGNITION_FIELDS_INVALID" -> "읽은 결과를 안전하게 확인할 수 없어 사용하지 않았습니다. 다시 시도하거나 직접 입력해 주세요."
    else -> "자동 인식을 마치지 못했습니다. 다시 시도하거나 원본을 보며 직접 입력해 주세요."
}

/**
 * Retry is offered only for transient provider problems or when there is no error code at all. For
 * example, a cancelled job with a null code can retry. RECOGNITION_RATE_LIMITED returns true, but
 * RECOGNITION_DAILY_BUDGET_EXHAUSTED and every file-format code return false, even though some of
 * these share a message with retryable codes.
 */
internal fun recognitionRetryAllowed(errorCode: String?): Boolean = errorCode == null ||
    errorCode in setOf(
        "RECOGNITION_PROVIDER_UNAVAILABLE",
        "RECOGNITION_PROVIDER_BUSY",
        "RECOGNITION_RATE_LIMITED",
        "RECOGNITION_PROVIDER_OUTPUT_LIMIT",
        "RECOGNITION_PROVIDER_RESPONSE_INVALID",
    )

/**
 * Maps one draft warning code to a sentence. Codes not listed here still produce a generic warning
 * line, so they are never hidden from the user.
 */
internal fun receiptWarningLabel(code: String): String = when (code) {
    "TRANSACTION_TYPE_UNCERTAIN" -> "일반 거래인지 취소 영수증인지 확인해 주세요."
    "MONEY_BREAKDOWN_INCONSISTENT" -> "합계와 공급가액·세액·봉사료가 맞지 않습니다."
    "VAT_AMOUNT_UNCERTAIN" -> "부가세를 직접 확인해 주세요."
    "SUPPLY_AMOUNT_UNCERTAIN" -> "공급가액을 직접 확인해 주세요."
    "SERVICE_CHARGE_UNCERTAIN" -> "봉사료를 직접 확인해 주세요."
    "TOTAL_UNCERTAIN" -> "합계 금액을 직접 확인해 주세요."
    "DATE_UNCERTAIN" -> "거래일을 직접 입력해 주세요."
    "MERCHANT_UNCERTAIN" -> "상호를 정확히 읽지 못했습니다."
    "DOCUMENT_TYPE_UNCERTAIN" -> "문서 종류를 확인해 주세요."
    "EVIDENCE_TYPE_UNCERTAIN" -> "증빙 종류를 직접 선택해 주세요."
    "PAYMENT_METHOD_UNCERTAIN" -> "결제수단을 직접 선택해 주세요."
    "LINE_ITEMS_PARTIAL" -> "일부 품목만 읽었습니다."
    "IMAGE_QUALITY_LOW" -> "사진 품질이 낮아 원본 대조가 필요합니다."
    else -> "인식 결과에 확인이 필요한 항목이 있습니다."
}

/**
 * This `when` has no else branch, so it compiles only while every PaymentMethod value plus null is
 * covered. Adding a new method forces a label here. Null means recognition gave no candidate, so
 * the user must choose one.
 */
private fun paymentLabel(value: PaymentMethod?): String = when (value) {
    PaymentMethod.CARD -> "카드 후보"
    PaymentMethod.CASH -> "현금 후보"
    PaymentMethod.TRANSFER -> "계좌이체 후보"
    null -> "직접 선택 필요"
}

/**
 * Unknown document type strings show a "type needs checking" label rather than the raw code.
 */
private fun documentLabel(value: String): String = when (value) {
    "RECEIPT" -> "영수증"
    "CARD_SLIP" -> "카드전표"
    "INVOICE" -> "계산서"
    "OTHER" -> "기타 문서"
    else -> "종류 확인 필요"
}

/**
 * The chips stay clickable even when disabled. The `enabled` flag is checked inside the click
 * lambda, so while disabled a tap simply never reaches onSelect.
 */
@Composable
internal fun ReceiptTargetSelector(
    selected: ReceiptLedgerTarget?,
    onSelect: (ReceiptLedgerTarget) -> Unit,
    enabled: Boolean,
) {
    Text("1. 지출인가요, 판매인가요?", fontWeight = FontWeight.SemiBold)
    Text(
        "같은 영수증도 종류에 따라 기록되는 곳이 달라요.",
        color = textMuted,
        fontSize = 13.sp,
    )
    FlowRow(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per enum entry, in declaration order. Only EXPENSE gets the spending label;
        // every other entry, including any added later, shows the sale label.
        ReceiptLedgerTarget.entries.forEach { option ->
            FigmaFilterChip(
                selected = selected == option,
                onClick = { if (enabled) onSelect(option) },
            ) {
                Text(
                    if (option == ReceiptLedgerTarget.EXPENSE) "쓴 돈 · 지출" else "받은 돈 · 판매",
                )
            }
        }
    }
}

/**
 * Lays out the attachment header, then exactly one action area picked by the job state, then the
 * recognized draft when the job succeeded. manualEnabled defaults to enabled, so callers can keep
 * manual entry open while other actions are locked. recoveryPending only changes a button caption.
 */
@Composable
internal fun ReceiptAttachmentReview(
    row: LocalAttachmentEntity,
    target: ReceiptLedgerTarget?,
    job: RecognitionJob?,
    draft: ReceiptRecognitionDraft?,
    enabled: Boolean,
    recognitionBusy: Boolean = false,
    manualEnabled: Boolean = enabled,
    recoveryPending: Boolean = false,
    onPreview: () -> Unit,
    onUpload: () -> Unit,
    onRecognize: () -> Unit,
    onRefresh: () -> Unit,
    onApply: () -> Unit,
    onManual: () -> Unit,
) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            row.displayName,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        Text(
            "${row.mimeType} · ${row.byteSize / 1024}KB",
            color = textMuted,
            fontSize = 12.sp,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // This `when` covers every LocalAttachmentState. The job-based label is used only once
            // the file is READY, so a stale job cannot override an in-progress or failed upload.
            StatusPill(
                when (row.state) {
                    LocalAttachmentState.LOCAL_PENDING -> "파일 준비 중"
                    LocalAttachmentState.UPLOADING -> "파일 보내는 중"
                    LocalAttachmentState.READY -> recognitionStatusLabel(job)
                    LocalAttachmentState.FAILED -> "파일을 다시 보내 주세요"
                },
            )
            target?.let { StatusPill("${it.label} 기록") }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(onClick = onPreview) { Text("원본 보기") }
            // Upload stays visible for every non-READY state, including UPLOADING. Only `enabled`
            // stops repeated taps.
            if (row.state != LocalAttachmentState.READY) {
                TextButton(onClick = onUpload, enabled = enabled) { Text("업로드") }
            }
        }
    }
    // Job states not named in a branch render nothing here. SUCCEEDED is listed with an empty
    // body, because its content is drawn by the draft block below.
    when (job?.state) {
        "CANCELLED", "FAILED" -> {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    recognitionFailureLabel(job?.errorCode),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
                // Retry also needs a chosen ledger target and no recognition call in flight.
                // Manual entry needs only a target and manualEnabled.
                if (recognitionRetryAllowed(job?.errorCode)) {
                    Button(
                        onClick = onRecognize,
                        enabled = enabled && !recognitionBusy && target != null,
                    ) {
                        Text("다시 인식")
                    }
                }
                OutlinedButton(
                    onClick = onManual,
                    enabled = manualEnabled && target != null,
                ) { Text("직접 입력") }
            }
        }

        "QUEUED", "RUNNING" -> {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "파일은 한 번만 접수됐습니다. 상태 확인은 같은 작업을 조회하므로 중복 인식하지 않습니다.",
                    color = textMuted,
                    fontSize = 12.sp,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Refresh re-queries the existing job and is disabled while recognitionBusy.
                    // During that time its caption changes to say the status is being checked
                    // automatically.
                    OutlinedButton(
                        onClick = onRefresh,
                        enabled = enabled && !recognitionBusy,
                    ) {
                        Text(if (recognitionBusy) "자동으로 확인 중…" else "현재 상태 확인")
                    }
                    TextButton(
                        onClick = onManual,
                        enabled = manualEnabled && target != null,
                    ) { Text("직접 입력으로 전환") }
                }
            }
        }

        // No job exists yet. Recognition and manual entry are offered only after the upload
        // reached READY; before that this area is empty.
        null -> {
            if (row.state == LocalAttachmentState.READY) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The same onRecognize callback is used for starting and for recovery.
                    // recoveryPending only switches the caption to "re-check existing recognition
                    // status".
                    OutlinedButton(
                        onClick = onRecognize,
                        enabled = enabled && !recognitionBusy && target != null,
                    ) {
                        Text(
                            if (recoveryPending) "기존 인식 상태 다시 확인" else "인식 시작",
                        )
                    }
                    OutlinedButton(
                        onClick = onManual,
                        enabled = manualEnabled && target != null,
                    ) { Text("직접 입력") }
                }
            }
        }

        "SUCCEEDED" -> {
        }
    }
    // The draft is shown only when both conditions hold. A SUCCEEDED job with a null draft shows
    // just the header and status pill.
    if (job?.state == "SUCCEEDED" && draft != null) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A cancellation draft is flagged in the error color here. The same flag later
            // replaces the apply button with an explanation.
            Text(
                if (draft.isCancellation) "취소 영수증 감지" else "인식 결과",
                color = if (draft.isCancellation) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "${documentLabel(draft.documentType)} · ${draft.merchant ?: "상호 확인 필요"} · ${draft.businessDate ?: "날짜 직접 입력"}",
                fontSize = 13.sp,
            )
            Text("총 결제금액", color = textMuted, fontSize = 12.sp)
            // A missing gross total is shown in the error color as "needs manual entry" rather
            // than as zero.
            Text(
                draft.grossAmount?.let(::won) ?: "직접 입력 필요",
                color = if (draft.grossAmount == null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Supply and VAT always appear, with an "unconfirmed" placeholder when null. The
                // service charge line is omitted entirely when null.
                Text("공급가액 ${draft.supplyAmount?.let(::won) ?: "미확인"}", fontSize = 13.sp)
                Text("부가세 ${draft.vatAmount?.let(::won) ?: "미확인"}", fontSize = 13.sp)
                draft.serviceChargeAmount?.let {
                    Text("봉사료 ${won(it)}", fontSize = 13.sp)
                }
            }
            Text(
                "결제수단 ${paymentLabel(draft.paymentMethod)} · 증빙 ${evidenceLabel(draft.evidenceType)}",
                fontSize = 13.sp,
            )
            if (draft.lineItems.isNotEmpty()) {
                // At most the first three line items are shown. Each joins its description and its
                // won-formatted amount with a space, dropping whichever is null. For example,
                // items (A, 4500), (null, 3000), (B, null) become "A won(4500) · won(3000) · B".
                Text(
                    draft.lineItems.take(3).joinToString(" · ") { line ->
                        listOfNotNull(
                            line.description,
                            line.grossAmount?.let(::won),
                        ).joinToString(" ")
                    },
                    color = textMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
            // Each warning code becomes its own bullet, in the order the draft lists them.
            // Duplicate codes give duplicate bullets.
            draft.warnings.forEach { warning ->
                Text(
                    "• ${receiptWarningLabel(warning)}",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp,
                )
            }
            // Cancellation receipts cannot be turned into a positive sale or expense draft, so no
            // apply action is offered. The text points the user to refund or cancel flows on the
            // original record.
            if (draft.isCancellation) {
                Text(
                    "취소 영수증은 양수 판매·지출 초안으로 만들 수 없습니다. 원래 기록에서 반품·환불 또는 취소·환급을 사용하세요.",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Apply is gated only by `enabled`, not by target or recognitionBusy. The
                    // weight lets it take all width left after the compare button.
                    Button(
                        onClick = onApply,
                        enabled = enabled,
                        modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                    ) { Text("확인 후 과거 날짜 기록") }
                    // The compare-with-original button reuses onPreview and has no enabled gate,
                    // like the preview button in the header.
                    OutlinedButton(
                        onClick = onPreview,
                        modifier = Modifier.heightIn(min = 52.dp),
                    ) { Text("원본 대조") }
                }
            }
        }
    }
}
