/*
 * Renders the chat card for one business registration document record, choosing what to show from
 * the record's status. While processing it shows progress; in review it lays out the recognized
 * draft beside the prior values, with notes on document type, conflicts and warnings, the source
 * photo, and confirm, edit and cancel buttons; failed or uncertain records offer a retry. Each
 * button hands its suspend controller call to the caller's onAction rather than launching it here,
 * and all buttons are disabled while controller.busy is true.
 */
package com.valtavia.daybook.ui.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.LocalAttachmentEntity
import com.valtavia.daybook.ui.theme.figmaText

@Composable
fun BusinessRegistrationChatRecordPhoto(
    controller: BusinessRegistrationChatController,
    id: String
) {
    // produceState starts at null and reruns the loader whenever id changes, so the photo area
    // stays empty until controller.attachment returns, and stays empty if it returns null.
    val attachment = produceState<LocalAttachmentEntity?>(null, id) {
        value = controller.attachment(id)
    }.value
    val current = attachment
    if (current != null) {
        ReceiptChatPhoto(current, Modifier.fillMaxWidth())
    }
}

/**
 * activeForReplies defaults to whether this record is the controller's active one; it only changes
 * the hint text in the review branch.
 */
@Composable
fun BusinessRegistrationChatActions(
    record: BusinessRegistrationChatRecord,
    controller: BusinessRegistrationChatController,
    activeForReplies: Boolean = controller.activeRecordId == record.id,
    onAction: (suspend () -> Unit) -> Unit
) {
    // The test tag embeds the record id so each record's action column can be found separately
    // when several are on screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("business-registration-actions-${record.id}"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // SAVED and CANCELLED show text only, so a resolved record offers no further actions.
        when (record.status) {
            ReceiptChatStatus.PROCESSING -> {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("사업자등록증에서 매장 정보를 읽고 있어요…")
                Text(
                    "다른 화면을 보고 와도 인식은 계속돼요. 인식 결과는 프로필을 자동으로 바꾸지 않습니다.",
                    style = figmaText(16, 24)
                )
            }
            ReceiptChatStatus.REVIEW -> {
                // A REVIEW record with no draft shows an error line but still renders the buttons
                // below; confirm stays disabled because the save check needs a draft.
                val draft = record.draft
                if (draft != null) {
                    Text("사업자등록증 인식 결과", style = figmaText(20, 28))
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Each field shows the recognized value and, under it, the prior value
                            // only when the two differ.
                            BusinessRegistrationField("상호", draft.businessName, draft.baseBusinessName)
                            BusinessRegistrationField("대표자", draft.ownerName, draft.baseOwnerName)
                            BusinessRegistrationField(
                                "사업자등록번호",
                                draft.businessRegistrationNumber,
                                draft.baseBusinessRegistrationNumber
                            )
                            BusinessRegistrationField(
                                "현재 적용할 사업자 유형",
                                businessTypeLabel(draft.businessType),
                                businessTypeLabel(draft.baseBusinessType)
                            )
                        }
                    }
                    // The suggested type appears only when it differs from the type to be applied:
                    // recognized "CORPORATION" with businessType "INDIVIDUAL_GENERAL" shows the
                    // corporation label, while a null or equal value shows nothing.
                    val recognizedType = draft.recognizedBusinessType?.takeIf { it != draft.businessType }
                    if (recognizedType != null) {
                        Text(
                            "문서가 제안한 사업자 유형: ${businessTypeLabel(recognizedType)}",
                            style = figmaText(16, 24)
                        )
                    }
                    // Preserved field names are shown as one comma-separated line, and only when
                    // the list is non-empty.
                    if (draft.preservedFields.isNotEmpty()) {
                        Text(
                            "기존값 유지: ${draft.preservedFields.joinToString(", ")}",
                            style = figmaText(16, 24)
                        )
                    }
                    // Only an exact match on this documentType string gets the neutral
                    // compare-with-original note; any other value, null included, gets the
                    // error-colored note.
                    if (draft.documentType == "BUSINESS_REGISTRATION_CERTIFICATE") {
                        Text(
                            "아래 문서 원본과 상호·대표자·번호를 대조해 주세요.",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = figmaText(16, 24)
                        )
                    } else {
                        Text(
                            "사업자등록증으로 확인되지 않아 원본 대조가 필요합니다.",
                            color = MaterialTheme.colorScheme.error,
                            style = figmaText(16, 24)
                        )
                    }
                    if (draft.conflictReview) {
                        Text(
                            "기존 매장 정보가 바뀌었어요. 현재 값과 인식 결과를 다시 확인해 주세요.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // Each warning becomes its own error-colored line, in list order.
                    draft.warnings.forEach { warning ->
                        Text(warning, color = MaterialTheme.colorScheme.error, style = figmaText(16, 24))
                    }
                    // The original photo is placed under the recognized values so the user can
                    // check them against the document.
                    BusinessRegistrationChatRecordPhoto(controller, record.attachmentId)
                } else {
                    Text("인식 결과를 확인할 수 없어요.", color = MaterialTheme.colorScheme.error)
                }
                Text(
                    if (activeForReplies) {
                        "이 문서에 대해 답하는 중이에요. 변경할 내용을 입력해 주세요."
                    } else {
                        "입력란에서 수정하려면 ‘내용 수정’을 눌러 주세요."
                    },
                    style = figmaText(16, 24)
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Saving needs three things at once: the controller is not busy, the draft
                    // exists, and BusinessRegistrationChatPolicy.canSave accepts it. Edit and
                    // cancel only need the controller to be idle.
                    Button(
                        enabled = !controller.busy && record.draft?.takeIf { BusinessRegistrationChatPolicy.canSave(it) } != null,
                        onClick = { onAction { controller.confirm(record.id) } }
                    ) {
                        Text("확인하고 저장")
                    }
                    OutlinedButton(
                        enabled = !controller.busy,
                        onClick = { onAction { controller.edit(record.id) } }
                    ) {
                        Text("내용 수정")
                    }
                    TextButton(
                        enabled = !controller.busy,
                        onClick = { onAction { controller.cancel(record.id) } }
                    ) {
                        Text("취소")
                    }
                }
            }
            ReceiptChatStatus.SAVED -> {
                Text(
                    "매장 정보 등록 완료",
                    color = MaterialTheme.colorScheme.primary
                )
            }
            ReceiptChatStatus.CANCELLED -> {
                Text("등록 취소됨 · 매장 정보를 바꾸지 않았어요.")
            }
            // FAILED and UNCERTAIN share one branch; record.error is shown when present, otherwise
            // a fixed fallback message.
            ReceiptChatStatus.FAILED, ReceiptChatStatus.UNCERTAIN -> {
                Text(
                    record.error ?: "인식을 완료하지 못했어요. 매장 정보는 바꾸지 않았습니다.",
                    color = MaterialTheme.colorScheme.error
                )
                Text(
                    "다시 인식하면 문서를 AI에 새로 전송합니다.",
                    style = figmaText(16, 24)
                )
                // Retry is the only action offered for a failed or uncertain record, and like the
                // others it is blocked while the controller is busy.
                OutlinedButton(
                    enabled = !controller.busy,
                    onClick = { onAction { controller.retry(record.id) } }
                ) {
                    Text("다시 인식")
                }
            }
        }
    }
}

/**
 * A null or blank value shows the placeholder text. The prior value is shown only if it is
 * non-blank and differs from the raw value. For example, value "ABC" with base "ABC" shows no
 * prior line, while value null with base "ABC" shows the placeholder followed by the prior line.
 */
@Composable
private fun BusinessRegistrationField(label: String, value: String?, baseValue: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = figmaText(14, 20))
        Text(value?.takeIf(String::isNotBlank) ?: "확인 필요", style = figmaText(16, 24))
        baseValue?.takeIf(String::isNotBlank)?.takeIf { it != value }?.let {
            Text("기존값: $it", style = figmaText(14, 20))
        }
        HorizontalDivider()
    }
}

/**
 * Known type codes map to display labels, "UNKNOWN" maps to the same placeholder that
 * BusinessRegistrationField uses for missing values, and any other code passes through unchanged.
 * A null code returns null, which the field then shows as the placeholder.
 */
private fun businessTypeLabel(value: String?): String? = when (value) {
    "CORPORATION" -> "법인사업자"
    "INDIVIDUAL_GENERAL" -> "개인 일반과세자"
    "INDIVIDUAL_SIMPLIFIED" -> "개인 간이과세자"
    "INDIVIDUAL_EXEMPT" -> "개인 면세사업자"
    "OTHER" -> "기타"
    "UNKNOWN" -> "확인 필요"
    else -> value
}
