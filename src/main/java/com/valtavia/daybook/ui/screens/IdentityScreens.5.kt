package com.valtavia.daybook.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.security.EnrollmentSnapshot
import com.valtavia.daybook.ui.LegacyEnrollmentReenrollmentPolicy
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.enrollmentStatusLabel
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.textMuted

/**
 * Device activation and enrollment-status screen.
 */
@Composable
fun DeviceActivationScreen(
    enrollment: EnrollmentSnapshot?,
    message: String?,
    busy: Boolean,
    pairingCode: String?,
    provision: (ticket: String, legacyAssetReference: String?) -> Unit,
    checkApproval: () -> Unit,
    startApprovalPolling: (id: String) -> Unit,
) {
    // Remembered without a key, so the typed codes survive recomposition. They are wiped only by
    // the dispose and request-change effects and by the re-enroll toggle.
    val provisioningEntryState = remember { ProvisioningEntryState() }
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val softwareKeyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Hidden by default and re-hidden whenever a different enrollment request is loaded.
    var showDetails by remember(enrollment?.requestId) { mutableStateOf(false) }
    // Keyed like showDetails. A new request id also resets it, even though the effect below sets
    // it to false again.
    var showReenrollForm by remember(enrollment?.requestId) { mutableStateOf(false) }

    // Keyed on the enrollment request id, not the whole snapshot, so updates to the same
    // request don't clear the operator's input.
    val enrollmentRequestId = enrollment?.requestId
    // Clear the entered codes when leaving the screen.
    DisposableEffect(Unit) {
        onDispose { provisioningEntryState.clear() }
    }
    // Runs on first composition as well as on each new request id. With no enrollment it does
    // nothing, so entries typed on the first-time form are kept. Once a request is loaded, it
    // clears the codes, closes the re-enroll form, drops focus, hides the keyboard and scrolls
    // back to the top.
    LaunchedEffect(enrollmentRequestId) {
        if (enrollment != null) {
            provisioningEntryState.clear()
            showReenrollForm = false
            focusManager.clearFocus()
            softwareKeyboard?.hide()
            scrollState.scrollTo(0)
        }
    }
    // Centered while nothing is enrolled and top-aligned once status content appears. imePadding
    // keeps the fields above the keyboard inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(scrollState),
        verticalArrangement = if (enrollment == null) Arrangement.Center else Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppCard(Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(12.dp)) {
            Column(Modifier.fillMaxWidth()) {
                Text("기기 승인", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                if (enrollment == null) {
                    Text("회사에서 승인한 기기인지 먼저 확인합니다. 승인 전에는 사용자 계정과 장부를 열지 않습니다.", Modifier.padding(top = 8.dp), color = textMuted)
                    ProvisioningEntryFields(
                        state = provisioningEntryState,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                    // Enabled only when not busy and the entry state reports a submittable value.
                    // The ticket and asset reference are read at click time, not at composition.
                    Button(
                        onClick = {
                            val submission = provisioningEntryState.submission()
                            provision(submission.ticket, submission.legacyAssetReference)
                        },
                        enabled = !busy && provisioningEntryState.canSubmit(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) {
                        Text(if (busy) "등록 요청 중…" else "기기 등록 요청")
                    }
                } else {
                    Spacer(Modifier.height(12.dp))
                    StatusPill(enrollmentStatusLabel(enrollment.status), brandBlue)
                    // Compared against the literal status string, so any other spelling or case
                    // falls through to the status pill alone.
                    if (enrollment.status == "PENDING") {
                        if (pairingCode != null) {
                            Text("직원 화면과 아래 코드를 비교하세요", Modifier.padding(top = 12.dp), color = textMuted)
                            Text(pairingCode, Modifier.padding(top = 4.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        } else {
                            // In PENDING with no pairing code, this error replaces the code, and
                            // the send button below stays disabled.
                            Text(
                                "현재 기기 키가 등록 요청과 일치하지 않아 승인 링크를 보낼 수 없습니다. 출고 담당자에게 문의하세요.",
                                Modifier.padding(top = 12.dp),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // startActivity returns as soon as the chooser opens, so polling starts
                        // before, and whether or not, the code is actually sent.
                        Button(
                            onClick = {
                                if (pairingCode != null) {
                                    // The onClick checks pairingCode again even though the button
                                    // is disabled without it, so startApprovalPolling is never
                                    // called without a code.
                                    val shareIntent = Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, pairingCode)
                                    context.startActivity(Intent.createChooser(shareIntent, null))
                                    // Polls the request id shown on screen, captured at this
                                    // composition.
                                    startApprovalPolling(enrollment.requestId)
                                }
                            },
                            enabled = !busy && pairingCode != null,
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 52.dp),
                        ) { Text("승인 링크 보내기") }
                    }
                    // Lets an enrollment that may be redone start over with a freshly issued connection code.
                    if (LegacyEnrollmentReenrollmentPolicy.mayReenroll(enrollment)) {
                        HorizontalDivider(Modifier.padding(top = 16.dp))
                        // Both opening and closing the form clear the entered codes, so a
                        // half-typed code never carries over between attempts.
                        TextButton(
                            onClick = {
                                showReenrollForm = !showReenrollForm
                                provisioningEntryState.clear()
                            },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp),
                        ) { Text(if (showReenrollForm) "새 연결 코드 입력 닫기" else "새 연결 코드로 다시 등록") }
                        if (showReenrollForm) {
                            Text(
                                "새로 받은 8자리 연결 코드로 등록 요청을 다시 만듭니다.",
                                color = textMuted,
                                fontSize = 13.sp,
                            )
                            ProvisioningEntryFields(
                                state = provisioningEntryState,
                                modifier = Modifier.padding(top = 8.dp),
                                false,
                            )
                            Text(
                                "새 키 생성 뒤에는 이전 대기 승인 요청을 더 이상 사용할 수 없을 수 있습니다. 새 코드는 다시 입력해 재시도할 수 있습니다. 기존 장부·계정 세션·첨부 파일은 삭제하지 않습니다.",
                                Modifier.padding(top = 8.dp),
                                color = textMuted,
                                fontSize = 12.sp,
                            )
                            // Sends through the same provision callback as first-time activation,
                            // with the codes from the re-enroll fields.
                            Button(
                                onClick = {
                                    val submission = provisioningEntryState.submission()
                                    provision(submission.ticket, submission.legacyAssetReference)
                                },
                                enabled = !busy && provisioningEntryState.canSubmit(),
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).heightIn(min = 52.dp),
                            ) { Text(if (busy) "등록 요청 중…" else "새 연결 코드로 등록 요청") }
                        }
                    }
                    // Shown for every status, not only PENDING, and disabled only while busy.
                    Button(onClick = checkApproval, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 52.dp)) { Text(if (busy) "승인 확인 중…" else "수동으로 직원 승인 확인") }
                    if (enrollment.status == "PENDING") {
                        Text(
                            "승인 링크는 직원이 관리하는 VPN 연결 휴대폰 또는 PC에서 여세요. 이 기기에는 관리자 비밀번호나 인증 코드를 입력하지 마세요.",
                            Modifier.padding(top = 12.dp),
                            color = textMuted,
                            fontSize = 12.sp,
                        )
                    }
                    TextButton(onClick = { showDetails = !showDetails }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 48.dp)) {
                        Text(if (showDetails) "기기 정보 접기" else "기기 정보 · 해시 보기")
                    }
                    if (showDetails) {
                        // Device and shop ids are shown only after the operator expands the
                        // details.
                        Text("기기 ${enrollment.deviceId}\n매장 ${enrollment.shopId}", color = textMuted, fontSize = 12.sp)
                        Text("공개키 지문\n${enrollment.thumbprint}", Modifier.fillMaxWidth().padding(top = 8.dp), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Shown under either branch, so errors from provisioning and from approval checks
                // appear in the same place.
                if (message != null) Text(message, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
