/*
 * Renders a card for reading a business registration certificate from the camera or a file,
 * showing progress and job status, and previewing the recognized draft before it is copied into
 * the store form. The caller owns all state: busy, result, message and canWrite come in as
 * parameters, and every action goes back out through callbacks. The panel itself never starts,
 * polls or applies anything. Helper functions turn server error codes, business-type values and
 * warning codes into Korean labels. businessTypeAfterRecognition decides whether a recognized type
 * may replace the current one. A draft reaches the caller only when the apply button is pressed
 * and result.canApplyDraft() allows it.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.network.BusinessRegistrationRecognitionDraft
import com.valtavia.daybook.network.BusinessRegistrationRecognitionResult
import com.valtavia.daybook.network.onelCreditErrorMessage

/**
 * Uses the text from onelCreditErrorMessage whenever it yields one, so those codes never reach the
 * recognition-specific mapping below. A null or unlisted code falls through to the generic "could
 * not read, enter manually" wording. Several codes share one sentence: for example, busy and
 * rate-limited both ask the user to recheck the same job later.
 */
internal fun businessRecognitionFailureLabel(code: String?): String = onelCreditErrorMessage(code) ?: when (code) {
    "RECOGNITION_PROVIDER_UNAVAILABLE" ->
        "자동 읽기 기능에 연결할 수 없습니다. 아래 정보를 직접 입력해 저장할 수 있습니다."
    "RECOGNITION_PROVIDER_BUSY" ->
        "자동 읽기 요청이 많습니다. 잠시 뒤 같은 작업의 상태를 확인하거나 직접 입력해 주세요."
    "RECOGNITION_RATE_LIMITED" ->
        "자동 읽기 요청이 많습니다. 잠시 뒤 같은 작업의 상태를 확인하거나 직접 입력해 주세요."
    "RECOGNITION_PROVIDER_OUTPUT_LIMIT" ->
        "읽은 결과를 안전하게 확인할 수 없어 사용하지 않았습니다. 원본을 보며 직접 입력해 주세요."
    "RECOGNITION_INPUT_UNAVAILABLE", "RECOGNITION_INPUT_EXPIRED" ->
        "원본을 다시 선택해 주세요. 입력한 매장 정보는 그대로 유지됩니다."
    "RECOGNITION_FIELDS_INVALID", "RECOGNITION_RESULT_UNCERTAIN",
    "RECOGNITION_PROVIDER_RESPONSE_INVALID" ->
        "읽은 결과를 안전하게 확인할 수 없어 사용하지 않았습니다. 원본을 보며 직접 입력해 주세요."
    "RECOGNITION_AUTHORIZATION_REVOKED" ->
        "로그인·기기 권한이 바뀌어 결과를 사용하지 않았습니다. 다시 로그인한 뒤 진행해 주세요."
    else -> "자동으로 읽지 못했습니다. 원본을 보며 직접 입력할 수 있습니다."
}

/**
 * Any value not listed, including null and "UNKNOWN", gives null, which hides the type suggestion
 * line in the panel.
 */
internal fun businessTypeReviewLabel(value: String?): String? = when (value) {
    "CORPORATION" -> "법인"
    "INDIVIDUAL_GENERAL" -> "개인 일반과세"
    "INDIVIDUAL_SIMPLIFIED" -> "개인 간이"
    "INDIVIDUAL_EXEMPT" -> "개인 면세"
    "OTHER" -> "기타"
    else -> null
}

/**
 * Only an "UNKNOWN" current value is replaced, and only when something was recognized. ("UNKNOWN",
 * "CORPORATION") gives "CORPORATION", ("UNKNOWN", null) stays "UNKNOWN", and ("OTHER",
 * "CORPORATION") keeps "OTHER", so a type already set is never overwritten.
 */
internal fun businessTypeAfterRecognition(current: String, recognized: String?): String =
    if (current == "UNKNOWN") recognized ?: current else current

/**
 * Unknown warning codes still produce a generic request to compare with the original instead of
 * being dropped from the bullet list.
 */
internal fun businessRegistrationWarningLabel(code: String): String = when (code) {
    "DOCUMENT_TYPE_UNCERTAIN" -> "사업자등록증인지 원본을 확인해 주세요."
    "IMAGE_QUALITY_LOW" -> "사진 품질이 낮아 원본 대조가 필요합니다."
    "BUSINESS_NAME_UNCERTAIN" -> "상호를 정확히 읽지 못했습니다."
    "OWNER_NAME_UNCERTAIN" -> "대표자명을 정확히 읽지 못했습니다."
    "REGISTRATION_NUMBER_UNCERTAIN" -> "사업자등록번호 10자리를 직접 확인해 주세요."
    "BUSINESS_TYPE_UNCERTAIN" -> "사업자 유형을 직접 선택해 주세요."
    else -> "원본과 대조해 주세요."
}

/**
 * busy disables every action button while a request is in flight, while canWrite gates only the
 * actions that start or apply recognition. onPreview defaults to a no-op, so callers may omit it.
 */
@Composable
fun BusinessRegistrationRecognitionPanel(
    busy: Boolean,
    result: BusinessRegistrationRecognitionResult?,
    message: String?,
    canWrite: Boolean,
    onCamera: () -> Unit,
    onFile: () -> Unit,
    onRefresh: () -> Unit,
    onApplyDraft: (BusinessRegistrationRecognitionDraft) -> Unit,
    onPreview: () -> Unit = {}
) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("business-registration-recognition"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(Modifier.weight(1f)) {
                    Text("사업자등록증으로 불러오기", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "사진을 읽은 값은 검토 초안입니다. 아래 입력칸에 가져온 뒤 저장해야 매장 정보가 바뀝니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Camera and file both start a new recognition, so both need write permission and
                // no request in progress.
                Button(
                    onClick = onCamera,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("business-ocr-camera"),
                    enabled = canWrite && !busy
                ) { Text("촬영해서 불러오기") }
                OutlinedButton(
                    onClick = onFile,
                    modifier = Modifier.heightIn(min = 48.dp).testTag("business-ocr-file"),
                    enabled = canWrite && !busy
                ) { Text("파일에서 불러오기") }
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A null message shows nothing. The text color is chosen by substring match on the
            // message itself, not by any flag from the caller.
            message?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("business-ocr-message"),
                    // Failure wording in the message is shown in the error color.
                    color = if (it.contains("못") || it.contains("않") || it.contains("바뀌")) {
                        MaterialTheme.colorScheme.error
                    } else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
            val job = result?.job
            // A null result or null job matches no branch, and any state other than the four
            // listed shows nothing here.
            when (job?.state) {
                "QUEUED", "RUNNING" -> {
                    Text(
                        "한 번 접수한 작업을 확인 중입니다. 상태 확인은 새 인식을 요청하지 않습니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                    // Refresh only rechecks the existing job, so it is enabled without write
                    // permission, as long as no request is running.
                    OutlinedButton(
                        onClick = onRefresh,
                        modifier = Modifier.heightIn(min = 48.dp).testTag("business-ocr-refresh"),
                        enabled = !busy
                    ) { Text("상태 확인") }
                }
                "FAILED", "CANCELLED" -> Text(
                    businessRecognitionFailureLabel(job.errorCode),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
            // Preview is offered for any result, even a queued or failed one, and stays usable
            // without write permission.
            if (result != null) {
                OutlinedButton(
                    onClick = onPreview,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("business-ocr-preview"),
                    enabled = !busy
                ) { Text("원본 보기") }
            }
            val draft = result?.draft
            if (draft != null) {
                HorizontalDivider()
                Text("읽은 내용", fontWeight = FontWeight.Bold)
                // Each missing field prints the "enter manually" placeholder instead of being
                // hidden, so the user sees which values still need typing.
                Text("상호 ${draft.businessName ?: "직접 입력 필요"} · 대표자 ${draft.ownerName ?: "직접 입력 필요"}", fontSize = 13.sp)
                Text("사업자등록번호 ${draft.businessRegistrationNumber ?: "직접 입력 필요"}", fontSize = 13.sp)
                businessTypeReviewLabel(draft.businessType)?.let {
                    Text("사업자 유형 제안 $it", fontSize = 13.sp)
                }
                Text(
                    "사업자 유형 제안은 저장값을 자동으로 바꾸지 않습니다. 입력칸에 가져온 뒤 현재 값과 원본을 비교해 주세요.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                draft.warnings.forEach {
                    Text("• ${businessRegistrationWarningLabel(it)}", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                // When canApplyDraft() is false, the draft is still displayed, but this hint
                // appears and the apply button below is disabled.
                if (!result.canApplyDraft()) {
                    Text(
                        "원본 보기를 눌러 다운로드한 파일과 인식 결과의 출처를 확인해 주세요.",
                        modifier = Modifier.testTag("business-ocr-verification-required"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // Keeps one click lambda across recompositions while the callback and draft stay
                // the same. It is rebuilt when the draft changes, so a press always passes the
                // currently shown draft.
                val applyDraft = remember(onApplyDraft, draft) { { onApplyDraft(draft) } }
                // Applying needs write permission, an idle panel and canApplyDraft() returning
                // true. The draft is handed to the caller through onApplyDraft.
                Button(
                    onClick = applyDraft,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("business-ocr-apply"),
                    enabled = canWrite && !busy && result.canApplyDraft()
                ) { Text("입력칸에 가져오기") }
            }
        }
    }
}
