/*
 * Renders the ONEL credit wallet in two entry points, a compact pill badge and a settings row.
 * Each entry point reads OnelCreditsUiState from the controller supplied through
 * LocalOnelCreditsController and opens a modal bottom sheet on tap. The sheet host turns the
 * current state into a controller call (startLink, continueLink or refresh) and puts unlink behind
 * a confirmation dialog. The sheet itself keeps no state: it draws balance or status text, an
 * optional billing explanation, and either a primary button or a progress row. Those choices come
 * from the small label and predicate functions at the end, which must stay in step with each other
 * whenever a state variant changes.
 */
package com.valtavia.daybook.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.OnelWallet
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import java.text.NumberFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun OnelCreditsBadge(modifier: Modifier = Modifier) {
    val controller = LocalOnelCreditsController.current
    // With no controller in the composition, a remembered Unavailable state is shown instead. The
    // tap callback below then does nothing, so the badge still renders outside a provider.
    val state = controller?.state?.collectAsState()?.value
        ?: remember { mutableStateOf<OnelCreditsUiState>(OnelCreditsUiState.Unavailable("ONEL 크레딧 연결을 준비하지 못했어요.")) }.value
    var showDetails by remember { mutableStateOf(false) }
    // The open callback is keyed on controller, so a different controller gets a fresh lambda.
    // Opening only flips the local showDetails flag.
    OnelCreditsBadgeContent(state, modifier, remember(controller) { { if (controller != null) showDetails = true } })
    // Both the flag and a non-null controller are required, because the host calls straight into
    // the controller.
    if (showDetails && controller != null) {
        OnelCreditsDetailsHost(state, controller, remember { { showDetails = false } })
    }
}

@Composable
fun OnelCreditsBadgeContent(state: OnelCreditsUiState, modifier: Modifier = Modifier, onOpen: () -> Unit) {
    // The same label feeds the visible text and the accessibility description, so screen readers
    // hear the current balance or status after the button name.
    val label = creditBadgeLabel(state)

    // A 999.dp corner radius is larger than half of any height this pill reaches, so it renders as
    // a pill. heightIn keeps the 48dp minimum touch target even though the content is shorter.
    Surface(
        onClick = onOpen,
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag("onel-credits-badge")
            .semantics {
                role = Role.Button
                contentDescription = "ONEL 크레딧 상세 보기, $label"
            },
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons pass null descriptions because the Surface's semantics already describe
            // the whole control as one button.
            Icon(
                imageVector = Icons.Outlined.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = brandBlue,
            )
            // Bold weight only for Linked sets a real balance apart from status text. The single
            // line with ellipsis keeps long status labels from widening the pill.
            Text(
                text = label,
                style = figmaText(15, 22, if (state is OnelCreditsUiState.Linked) FontWeight.Bold else FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun OnelCreditsSettingsRow(modifier: Modifier = Modifier) {
    // Same fallback as the badge: without a controller the row shows the Unavailable text and
    // ignores taps.
    val controller = LocalOnelCreditsController.current
    val state = controller?.state?.collectAsState()?.value
        ?: remember { mutableStateOf<OnelCreditsUiState>(OnelCreditsUiState.Unavailable("ONEL 크레딧 연결을 준비하지 못했어요.")) }.value
    var showDetails by remember { mutableStateOf(false) }
    Surface(
        onClick = remember(controller) { { if (controller != null) showDetails = true } },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp)
            .testTag("settings-onel-credits"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Row(
            Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.09f), modifier = Modifier.size(56.dp)) {
                Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.padding(11.dp), tint = brandBlue)
            }
            // weight(1f) gives the text column whatever space remains between the fixed 56dp icon
            // tile and the chevron. Two lines allow more status text than the single-line badge.
            Column(Modifier.weight(1f).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("ONEL 크레딧", style = figmaText(22, 32, FontWeight.Bold))
                Text(
                    creditSettingsLabel(state),
                    style = figmaText(18, 26),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // The settings row keeps its own showDetails flag, separate from any badge on screen, so each
    // opens its own sheet.
    if (showDetails && controller != null) OnelCreditsDetailsHost(state, controller, remember { { showDetails = false } })
}

// Returns false when no activity can open the link.
internal fun openBrowser(context: Context, url: String): Boolean {
    // Besides the missing-handler case, a SecurityException from the target activity is also
    // mapped to false. Any other exception still propagates to the caller.
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}

@Composable
fun OnelCreditsDetailsHost(state: OnelCreditsUiState, controller: OnelCreditsController, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The unlink confirmation flag lives here rather than in OnelCreditsDetails, so the sheet
    // stays without state and the dialog draws over it.
    var showUnlinkConfirm by remember { mutableStateOf(false) }

    OnelCreditsDetails(
        state = state,
        onDismiss = onDismiss,
        onPrimary = remember(state, controller, context) {
            {
                // Maps the state to the one controller call its button label promises. Unlinked
                // and Revoked start a new link, LinkIncomplete resumes it, and Linked and
                // Unavailable refresh. The remaining states show no button (see
                // primaryActionEnabled), so else is a no-op. The lambda is keyed on state, so it
                // never acts on an older state.
                when (state) {
                    is OnelCreditsUiState.Unlinked,
                    is OnelCreditsUiState.Revoked,
                    -> controller.startLink(OpenBrowserReference1(context))

                    is OnelCreditsUiState.LinkIncomplete -> controller.continueLink(OpenBrowserReference2(context))
                    is OnelCreditsUiState.Linked,
                    is OnelCreditsUiState.Unavailable,
                    -> controller.refresh()

                    else -> Unit
                }
            }
        },
        onCheckLink = remember(controller) { { controller.refresh() } },
        onUnlink = remember { { showUnlinkConfirm = true } },
        onManage = remember(context) { { url -> openBrowser(context, url) } },
    )
    if (showUnlinkConfirm) {
        AlertDialog(
            onDismissRequest = { showUnlinkConfirm = false },
            title = { Text("연결을 해제할까요?") },
            text = { Text("해제 후에도 ONEL 계정에서 남은 크레딧과 사용 예약은 유지됩니다. 다시 연결하려면 로그인과 동의가 필요합니다.") },
            confirmButton = {
                TextButton(onClick = remember(controller) { {
                    // The flag is cleared before unlink is called, so the same tap that starts the
                    // unlink also dismisses the dialog.
                    showUnlinkConfirm = false
                    controller.unlink()
                } }) { Text("연결 해제", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showUnlinkConfirm = false }) { Text("닫기") } },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OnelCreditsDetails(
    state: OnelCreditsUiState,
    onDismiss: () -> Unit,
    onPrimary: () -> Unit,
    onCheckLink: () -> Unit,
    onUnlink: () -> Unit,
    onManage: (String) -> Unit,
) {
    // skipPartiallyExpanded opens the sheet at full height, so the action buttons near the bottom
    // are visible without a drag. widthIn caps the sheet at 520dp on wide screens.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.widthIn(max = 520.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // verticalScroll is needed because a Linked state with the billing section can be taller
        // than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("ONEL 크레딧", style = figmaText(24, 34, FontWeight.Bold))
            Text("사용 가능한 크레딧", style = figmaText(16, 24), color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (state is OnelCreditsUiState.Linked) {
                LinkedWalletDetails(state.wallet, state.notice)
            } else {
                CreditNonBalanceDetails(state)
            }

            if (state is OnelCreditsUiState.Linked) {
                // The billing section appears only for a Linked wallet whose billing is present
                // and enabled. takeIf turns a disabled block into null, so let skips it.
                state.wallet.billing?.takeIf { it.enabled }?.let { billing ->
                    HorizontalDivider()
                    Text("AI 사용과 크레딧 차감", style = figmaText(20, 28, FontWeight.Bold))
                    Text("연결된 ONEL 크레딧에서 실제 사용량만큼 자동으로 차감해요. 기기 안에서 계산하는 장부 조회와 수동 기록에는 차감하지 않아요.", style = figmaText(15, 23))
                    Text("1크레딧은 1원입니다. 모델별 공급자 요금에 기준환율 1,600원과 서비스 배수 3배를 적용하고, 요청별 합계를 1크레딧 단위로 올림해요. 입력·출력과 캐시·음성 사용량에 따라 달라져요.", style = figmaText(15, 23))
                    // getValue requires all four keys ASSISTANT, OCR, STT and TTS in
                    // maximumCredits. If one is absent, it throws NoSuchElementException during
                    // composition.
                    Text(
                        text = "요청할 때 최대 금액을 먼저 확보해요. 대화 ${formatCredits(billing.maximumCredits.getValue("ASSISTANT"))}, 문서 인식 ${formatCredits(billing.maximumCredits.getValue("OCR"))}, 음성 인식 ${formatCredits(billing.maximumCredits.getValue("STT"))}, 음성 읽기 ${formatCredits(billing.maximumCredits.getValue("TTS"))}크레딧입니다. 완료 후 실제 차감액을 제외한 나머지는 바로 돌려놓고 최대 금액을 넘겨 추가 차감하지 않아요.",
                        style = figmaText(15, 23),
                    )
                    Text("무료 지급 크레딧부터 사용해요. 실패한 요청은 차감하지 않으며, 처리 상태가 불확실하면 확인 중 금액으로 남을 수 있어요. 잔액 부족 시 자동 결제하지 않아요.", style = figmaText(15, 23))
                }
            }

            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("계정 연결", style = figmaText(16, 24))
                // The connection value is tinted with the brand colour only when Linked. Every
                // other state uses the muted variant colour.
                Text(
                    creditConnectionLabel(state),
                    style = figmaText(16, 24, FontWeight.Bold),
                    color = if (state is OnelCreditsUiState.Linked) brandBlue else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Exactly five states get a button: Linked, Unlinked, Revoked, LinkIncomplete and
            // Unavailable. The other four variants (Loading, StartingLink, AwaitingBrowser,
            // CheckingLink) get a spinner with progressLabel text instead.
            if (primaryActionEnabled(state)) {
                Button(
                    onClick = onPrimary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .testTag("onel-credits-primary"),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(primaryActionLabel(state), style = figmaText(18, 26, FontWeight.Bold))
                }
            } else {
                Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    Text(progressLabel(state), style = figmaText(16, 24), color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(start = 10.dp))
                }
            }

            // LinkIncomplete shows two buttons. The primary one resumes through continueLink, and
            // this one calls onCheckLink, which the host wires to refresh.
            if (state is OnelCreditsUiState.LinkIncomplete) {
                OutlinedButton(
                    onClick = onCheckLink,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("onel-credits-check-link"),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("연결 다시 확인") }
            }

            if (state is OnelCreditsUiState.Linked) {
                TextButton(onClick = onUnlink, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("연결 해제", color = MaterialTheme.colorScheme.error)
                }
            }

            // The purchase button needs an Unlinked state that carries a manageUrl. The smart cast
            // lets the lambda read that URL as non-null, and keying on state gives a new URL a new
            // lambda.
            if (state is OnelCreditsUiState.Unlinked && state.manageUrl != null) {
                OutlinedButton(
                    onClick = remember(onManage, state) { { onManage(state.manageUrl) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("ONEL에서 크레딧 구매") }
            }

            Text(
                text = "앱으로 돌아오면 로그인 결과와 잔액을 자동으로 다시 확인합니다.",
                style = figmaText(14, 22),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun LinkedWalletDetails(wallet: OnelWallet, notice: String?) {
    // available is the headline figure. Held credits appear on their own line below, and only when
    // positive.
    Text(formatCredits(wallet.balance.available), style = figmaText(38, 46, FontWeight.Bold))
    // The first branch matches an enabled beta program whose expiresAfterDays is null or 0: let
    // yields null or true, and both differ from false, so the text says no expiry. For 30, let
    // yields false, so the second branch shows the 30-day expiry text. A disabled program falls
    // through to the combined-balance text.
    Text(
        text = if (wallet.betaProgram.enabled && wallet.betaProgram.expiresAfterDays?.let { it == 0 } != false) "베타 무료 크레딧 · 만료 없음"
        else if (wallet.betaProgram.enabled) "베타 무료 크레딧 · 지급 후 ${wallet.betaProgram.expiresAfterDays}일"
        else "구매·무료·구독 크레딧을 합한 사용 가능 잔액",
        style = figmaText(15, 23),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (wallet.balance.held > 0) {
        Text("사용 대기 ${formatCredits(wallet.balance.held)}", style = figmaText(15, 23), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    notice?.let { Text(it, style = figmaText(15, 23), color = MaterialTheme.colorScheme.error) }
    // refreshedAt is rendered in the device's default time zone with a Korean month-day-time
    // pattern.
    val updated = DateTimeFormatter.ofPattern("M월 d일 HH:mm 기준", Locale.KOREAN).format(wallet.refreshedAt.atZone(ZoneId.systemDefault()))
    Text(updated, style = figmaText(14, 22), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun CreditNonBalanceDetails(state: OnelCreditsUiState) {
    // A dash fills the balance slot at the same text size, so the sheet keeps the same shape as in
    // the Linked case.
    Text("—", style = figmaText(38, 46, FontWeight.Bold))
    val message = nonBalanceMessage(state)
    // Unavailable and Revoked messages use the error colour because they describe a failure or
    // lost permission. Other states read as neutral guidance.
    Text(
        text = message,
        style = figmaText(15, 23),
        color = when (state) {
            is OnelCreditsUiState.Unavailable,
            is OnelCreditsUiState.Revoked,
            -> MaterialTheme.colorScheme.error

            else -> MaterialTheme.colorScheme.onSurfaceVariant
        },
    )
}

/**
 * There is no else branch, so this when expression must cover every state variant. A new variant
 * therefore fails compilation here, while the other helpers below would silently send it to their
 * else branches.
 */
fun creditBadgeLabel(state: OnelCreditsUiState): String = when (state) {
    is OnelCreditsUiState.Linked -> "${formatCredits(state.wallet.balance.available)} 크레딧"
    is OnelCreditsUiState.Unlinked,
    is OnelCreditsUiState.Revoked,
    is OnelCreditsUiState.LinkIncomplete,
    -> "크레딧 연결"
    is OnelCreditsUiState.Unavailable -> "크레딧 확인 불가"
    OnelCreditsUiState.Loading -> "크레딧 확인 중"
    OnelCreditsUiState.StartingLink -> "연결 준비 중"
    OnelCreditsUiState.AwaitingBrowser,
    OnelCreditsUiState.CheckingLink,
    -> "연결 확인 중"
}

/**
 * Only Linked differs from the badge, gaining a prefix. Every other state reuses the badge text.
 */
private fun creditSettingsLabel(state: OnelCreditsUiState): String =
    if (state is OnelCreditsUiState.Linked) "사용 가능 ${formatCredits(state.wallet.balance.available)} 크레딧" else creditBadgeLabel(state)

/**
 * Unlinked, Unavailable, Loading and StartingLink all fall through else to the not-connected
 * label.
 */
private fun creditConnectionLabel(state: OnelCreditsUiState): String = when (state) {
    is OnelCreditsUiState.Linked -> "연결됨"
    is OnelCreditsUiState.Revoked -> "권한 해제됨"
    is OnelCreditsUiState.AwaitingBrowser,
    OnelCreditsUiState.CheckingLink,
    is OnelCreditsUiState.LinkIncomplete,
    -> "확인 중"

    else -> "미연결"
}

/**
 * Must list the same states the host's onPrimary when handles, or a button would appear that does
 * nothing.
 */
private fun primaryActionEnabled(state: OnelCreditsUiState): Boolean = when (state) {
    is OnelCreditsUiState.Linked,
    is OnelCreditsUiState.Unlinked,
    is OnelCreditsUiState.Revoked,
    is OnelCreditsUiState.LinkIncomplete,
    is OnelCreditsUiState.Unavailable,
    -> true

    else -> false
}

/**
 * else covers Unlinked and Revoked. The states without a button never reach this function.
 */
private fun primaryActionLabel(state: OnelCreditsUiState): String = when (state) {
    is OnelCreditsUiState.Linked,
    is OnelCreditsUiState.Unavailable,
    -> "잔액 새로고침"

    is OnelCreditsUiState.LinkIncomplete -> "연결 계속하기"
    else -> "ONEL 계정 연결"
}

/**
 * Called only for states without a button, so the else text stands for Loading.
 */
private fun progressLabel(state: OnelCreditsUiState): String = when (state) {
    OnelCreditsUiState.StartingLink -> "안전한 연결을 준비하고 있어요"
    OnelCreditsUiState.AwaitingBrowser -> "브라우저에서 연결을 완료해 주세요"
    OnelCreditsUiState.CheckingLink -> "연결 결과를 확인하고 있어요"
    else -> "현재 잔액을 확인하고 있어요"
}

/**
 * Only Unlinked carries a nullable message with a default. else covers Loading, because a Linked
 * state is drawn by LinkedWalletDetails and never reaches this function.
 */
private fun nonBalanceMessage(state: OnelCreditsUiState): String = when (state) {
    is OnelCreditsUiState.Unlinked -> state.message ?: "ONEL 계정을 연결하면 실제 사용 가능 잔액을 확인할 수 있어요."
    is OnelCreditsUiState.LinkIncomplete -> state.message
    is OnelCreditsUiState.Revoked -> state.message
    is OnelCreditsUiState.Unavailable -> state.message
    OnelCreditsUiState.StartingLink -> "브라우저 연결을 준비하고 있어요."
    OnelCreditsUiState.AwaitingBrowser -> "브라우저에서 로그인과 연결을 완료해 주세요."
    OnelCreditsUiState.CheckingLink -> "브라우저에서 돌아온 연결 결과를 확인하고 있어요."
    else -> "실제 잔액을 확인하고 있어요."
}

/**
 * Groups digits with the Korean locale's separator, so 1234567 becomes 1,234,567. No currency sign
 * or unit is added; callers append their own.
 */
private fun formatCredits(value: Long): String = NumberFormat.getIntegerInstance(Locale.KOREA).format(value)
