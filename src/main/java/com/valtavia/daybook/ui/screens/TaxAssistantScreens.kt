/*
 * Builds the tax and assistant screens in Jetpack Compose: a VAT preview for a chosen period,
 * income-tax reference cards, and a chat screen that sends questions to DaybookApi, streams the
 * answers and renders them as bubbles, summary cards, tables and charts. Screen state lives in
 * remembered MutableState holders, which small top-level functions read and write. Network work
 * runs in coroutines, and their failures pass through taxCalculationErrorMessage to become user
 * text. The chat tags each request with a serial number and each chat selection with an
 * AssistantChatController token, and drops results from superseded ones. Parsing helpers accept
 * assistant facts only when ids, units and money strings pass strict checks; otherwise the reply
 * falls back to plain rendering.
 */
package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtMost
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.valtavia.daybook.data.ReceiptPhotoPhase
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.network.AssistantChatSummary
import com.valtavia.daybook.network.AssistantClarification
import com.valtavia.daybook.network.AssistantClarificationPolicy
import com.valtavia.daybook.network.AssistantCompletedTurn
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantHistoryItem
import com.valtavia.daybook.network.AssistantHistoryPolicy
import com.valtavia.daybook.network.AssistantLinkPolicy
import com.valtavia.daybook.network.AssistantPresentationMode
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.AssistantRetryPolicy
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.AssistantStreamEvent
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeEstimate
import com.valtavia.daybook.network.IncomeLedgerInput
import com.valtavia.daybook.network.IncomeTaxableBaseCandidate
import com.valtavia.daybook.network.LocalDataOnlyException
import com.valtavia.daybook.network.UserSessionRetryPolicy
import com.valtavia.daybook.network.VatPreview
import com.valtavia.daybook.network.newestAssistantConfigurationVersion
import com.valtavia.daybook.network.onelCreditErrorMessage
import com.valtavia.daybook.security.UserAuthenticationRequired
import com.valtavia.daybook.security.UserSessionRejected
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.AppChatPrivacy
import com.valtavia.daybook.ui.assistant.AssistantChatBackground
import com.valtavia.daybook.ui.assistant.AssistantChatComposer
import com.valtavia.daybook.ui.assistant.AssistantChatMessageBubble
import com.valtavia.daybook.ui.assistant.AssistantModeSessionPolicy
import com.valtavia.daybook.ui.assistant.AssistantQuickQuestions
import com.valtavia.daybook.ui.assistant.AssistantSharedSessionState
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatActions
import com.valtavia.daybook.ui.assistant.BusinessRegistrationChatRecord
import com.valtavia.daybook.ui.assistant.ChatDocumentIntentPolicy
import com.valtavia.daybook.ui.assistant.ChatDocumentKind
import com.valtavia.daybook.ui.assistant.ReceiptChatActions
import com.valtavia.daybook.ui.assistant.ReceiptChatConsentDialog
import com.valtavia.daybook.ui.assistant.ReceiptChatController
import com.valtavia.daybook.ui.assistant.ReceiptChatMessage
import com.valtavia.daybook.ui.assistant.ReceiptChatPhoto
import com.valtavia.daybook.ui.assistant.ReceiptChatRecord
import com.valtavia.daybook.ui.assistant.ReceiptChatRecordPhoto
import com.valtavia.daybook.ui.assistant.AssistantChatHeader
import com.valtavia.daybook.ui.assistant.distinctAssistantClarification
import com.valtavia.daybook.ui.assistant.rememberReceiptChatPicker
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.AssistantMarkdown
import com.valtavia.daybook.ui.components.AssistantSourcesDialog
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.components.won
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong
import com.valtavia.daybook.voice.ChatAnswerSpeech
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Design colors for the tax cards: a navy hero background, a warm page background, and an amber
 * fill with dark amber text for the review card.
 */
private val TaxDesignNavy = Color(0xFF0B2A73)
private val TaxDesignWarm = Color(0xFFF5F4F0)
private val TaxDesignAmber = Color(0xFFFFF4E5)
private val TaxDesignAmberText = Color(0xFF7A4100)
/**
 * Accepts only canonical whole-won integers: "0", or an optional minus followed by a non-zero
 * digit and more digits. "007", "+5", "-0", "1,000" and "12.5" all fail, so assistantMoneyValue
 * returns null for them rather than guessing a value.
 */
private val assistantMoneyPattern = Regex("0|-?[1-9][0-9]*")
/**
 * Zone used when turning a reply's dataAsOf timestamp into the label shown under each answer.
 */
private val assistantSeoulZone = ZoneId.of("Asia/Seoul")
private val assistantTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

const val INCOME_LEDGER_REFERENCE_QUESTION = "2026년 장부 기준 종합소득세 예상해줘"

// VAT period: first half from January 1st, second half from July 1st, up to today.
private fun defaultVatPeriod(today: LocalDate = currentBusinessDate()): Pair<String, String> {
    // Example: a date in May yields January 1 of that year through the date itself, and a date in
    // September yields July 1 through that date. Both ends are ISO strings as LocalDate.toString
    // writes them.
    val start = if (today.monthValue <= 6) LocalDate.of(today.year, 1, 1) else LocalDate.of(today.year, 7, 1)
    return start.toString() to today.toString()
}

fun vatPeriodPresets(today: LocalDate = currentBusinessDate()): List<VatPeriodPreset> {
    // Presets exist only for 2026. Any other year gives an empty list, so no chips are drawn and
    // only the typed fields remain.
    if (today.year != 2026) return emptyList()
    val yearStart = LocalDate.of(2026, 1, 1)
    val firstHalfEnd = LocalDate.of(2026, 6, 30)
    // The first-half preset ends at today while today is before June 30, and at June 30 from then
    // on.
    val firstHalfToDate = if (today < firstHalfEnd) today else firstHalfEnd
    val secondHalfStart = LocalDate.of(2026, 7, 1)
    // The second-half chip, when present, comes first. Example: in August 2026 the chips cover
    // July 1 to today, January 1 to June 30, and January 1 to today. In March 2026 there is no
    // second-half chip, and the other two cover the same January 1 to today range, so both match
    // the selected dates.
    return buildList {
        if (!today.isBefore(secondHalfStart)) add(VatPeriodPreset("2기 · 7~12월", secondHalfStart.toString(), today.toString()))
        add(VatPeriodPreset("1기 · 1~6월", yearStart.toString(), firstHalfToDate.toString()))
        add(VatPeriodPreset("2026년", yearStart.toString(), today.toString()))
    }
}

/**
 * Turns any failure into a Korean message, checking in a fixed order: credit errors from
 * onelCreditErrorMessage, then known ApiException codes, then two exception types, then substrings
 * of the raw message, then a fallback by exception type. An ApiException whose code matches
 * nothing still goes through the substring checks before it ends at the generic server message.
 */
fun taxCalculationErrorMessage(error: Throwable): String {
    val api = error as? ApiException
    // api?.code is null for non-API errors. Its result decides whether a credit message wins
    // before any other rule is tried.
    val creditMessage = onelCreditErrorMessage(api?.code)
    if (creditMessage != null) return creditMessage
    when (api?.code) {
        "ASSISTANT_NOT_CONFIGURED" -> return "톡도큐 방이 아직 연결되지 않았습니다. 기본 빠른 질문은 계속 사용할 수 있습니다."
        "ASSISTANT_PROVIDER_UNAVAILABLE" -> return "톡도큐 연결이 준비되지 않았거나 일시적으로 사용할 수 없습니다. 연결 상태를 다시 확인해 주세요. 기본 장부 질문은 계속 이용할 수 있습니다."
        "ASSISTANT_TIMEOUT" -> return "도우미 응답이 늦어 요청을 완료하지 못했습니다. 입력은 그대로 두었으니 다시 시도해 주세요."
        "ASSISTANT_BUSY" -> return "다른 질문을 처리하고 있습니다. 잠시 후 같은 요청으로 다시 시도해 주세요."
        "ASSISTANT_REQUEST_IN_PROGRESS" -> return "같은 질문을 처리하고 있습니다. 잠시 후 다시 확인해 주세요."
        "ASSISTANT_REQUEST_UNCERTAIN" -> return "이전 요청은 완료하지 못했습니다. 질문을 다시 보내면 새 요청으로 처리합니다."
        "ASSISTANT_REQUEST_EXPIRED" -> return "이전 요청의 처리 가능 시간이 지났습니다. 질문을 다시 보내면 새 요청으로 처리합니다."
        "ASSISTANT_UPSTREAM_ERROR" -> return "톡도큐 연결에서 응답을 받지 못했습니다. 입력은 그대로 두었으니 잠시 후 다시 시도해 주세요."
        "TAXABLE_BASE_CONFIRMATION_REQUIRED" -> return "과세표준과 확인 체크를 모두 입력해야 계산할 수 있습니다."
        "UNSUPPORTED_TAX_YEAR" -> return "현재는 2026년 참고 규칙만 지원합니다."
        "INVALID_DATE_RANGE" -> return "시작일과 종료일을 확인해 주세요."
        "UNSUPPORTED_BUSINESS_TYPE" -> return "현재 매장 사업자 유형은 이 참고 계산이 지원하지 않습니다. 설정에서 ‘개인 일반과세자’를 정확히 확인해 주세요."
    }
    // Runs after the code table, so an ApiException with a known code never reaches these type
    // checks.
    if (error is LocalDataOnlyException) return "기기 장부가 아직 연결되지 않았습니다. 로그인 후 이 기기 장부를 다시 불러와 주세요."
    // ArithmeticException is what Math.addExact and the other exact operations throw on Long
    // overflow.
    if (error is ArithmeticException) return "장부 금액을 안전하게 합산할 수 없어 계산을 중단했습니다. 입력 금액과 장부 상태를 확인해 주세요."
    // A null message becomes empty text, so every contains check below simply fails.
    val message = error.message.orEmpty()
    if (message.contains("기기 장부 이관을 먼저 완료", ignoreCase = true)) return "기기 장부 준비가 끝나지 않아 계산하지 않았습니다. 로그인 후 장부 불러오기를 완료해 주세요."
    if (message.contains("INDIVIDUAL_GENERAL", ignoreCase = true)) return "현재 매장 사업자 유형은 이 참고 계산이 지원하지 않습니다. 설정에서 실제 사업자 유형을 확인해 주세요."
    // Both English and Korean message text are matched, and either leads to the same user message.
    if (message.contains("2026 reference ruleset", ignoreCase = true) || message.contains("inclusive dates within 2026", ignoreCase = true)) return "현재는 2026년 참고 규칙만 지원합니다. 2026년 안의 기간을 선택해 주세요."
    if (message.contains("period_start must be on or before period_end", ignoreCase = true) || message.contains("날짜 형식", ignoreCase = true)) {
        return "시작일과 종료일을 2026년 날짜로 확인해 주세요."
    }
    if (message.contains("user-confirmed taxable_base", ignoreCase = true) || message.contains("과세표준", ignoreCase = true)) {
        return "과세표준 후보 금액과 확인 항목을 다시 확인해 주세요."
    }
    if (message.contains("세금 계산에 필요한 증빙 상태", ignoreCase = true)) {
        return "장부의 증빙 검토 상태가 없어 계산을 중단했습니다. 해당 거래의 증빙을 다시 확인해 주세요."
    }
    // Fallback by type: JSON parse errors, any remaining ApiException, I/O failures, and
    // everything else.
    return when (error) {
        is JSONException -> "계산 자료 또는 받은 응답의 형식을 확인하지 못했습니다. 다시 불러온 뒤 시도해 주세요."
        is ApiException -> "서버에서 요청 결과를 받지 못했습니다. 잠시 후 다시 시도해 주세요."
        is IOException -> "서버에 연결하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
        else -> "계산을 완료하지 못했습니다. 입력 내용과 이 기기 장부 상태를 확인해 주세요."
    }
}

/**
 * Short alias for the screen code. It returns exactly what taxCalculationErrorMessage returns.
 */
internal fun taxError(error: Throwable): String = taxCalculationErrorMessage(error)


/**
 * Keeps the VAT screen's state in remembered MutableStates: the period strings, the loaded
 * preview, a busy flag, an error message and a reviewed flag. Picking a chip or editing a field
 * drops the current preview. The calculate and retry buttons load a new one through
 * fetchVatPreview, and the confirm button sets reviewed so the period card shows again below the
 * result.
 */
@Composable
fun VatPreviewScreen(api: DaybookApi, onReviewEvidence: () -> Unit = {}) {
    // today is fixed at first composition, and the defaults and presets are derived from it. They
    // stay as computed while the screen remains composed, even after the date changes.
    val today = remember { currentBusinessDate() }
    val defaultPeriod = remember(today) { defaultVatPeriod(today) }
    val presets = remember(today) { vatPeriodPresets(today) }
    // start and end hold raw text, not parsed dates. Presets write ISO strings into them, and the
    // fields accept any typed text.
    val start = remember { mutableStateOf(defaultPeriod.first) }
    val end = remember { mutableStateOf(defaultPeriod.second) }
    val preview = remember { mutableStateOf<VatPreview?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // reviewed decides whether the period card shows while a preview is present; see the
    // period-card condition further down.
    val reviewed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clears only the preview and the error. reviewed is left as it is, but once the preview is
    // gone the period card shows anyway.
    fun clearResult() {
        preview.value = null
        error.value = null
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = 1000.dp)
            .background(TaxDesignWarm)
            .padding(horizontal = 32.dp, vertical = 24.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            // BoxWithConstraints provides maxWidth, which chooses between the one-row header and
            // the stacked header below.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val periodChoices: @Composable () -> Unit = {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        presets.forEach { preset ->
                            val isSelected = start.value == preset.start && end.value == preset.end
                            FilterChip(
                                selected = isSelected,
                                onClick = {
                                    start.value = preset.start
                                    end.value = preset.end
                                    clearResult()
                                },
                                label = { Text(preset.label, style = figmaText(20, 32, FontWeight.Medium)) },
                                modifier = Modifier.heightIn(min = 56.dp),
                                enabled = !busy.value,
                                colors = taxFilterChipColors(),
                            )
                        }
                    }
                }
                // Wide layouts put the title and the period chips on one row.
                if (maxWidth >= 700.dp) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("부가세 미리보기", style = figmaText(32, 40, FontWeight.Bold))
                        periodChoices()
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("부가세 미리보기", style = figmaText(32, 40, FontWeight.Bold))
                        periodChoices()
                    }
                }
            }
        }
        // The retry button reruns the same load with the current field values. fetchVatPreview
        // returns at once if a load is already running.
        error.value?.let { message ->
            item {
                AppCard(Modifier.fillMaxWidth()) {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = { scope.launch { fetchVatPreview(api, busy, preview, error, reviewed, start, end) } },
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .heightIn(min = 48.dp),
                        enabled = !busy.value,
                    ) { Text("다시 시도") }
                }
            }
        }

        preview.value?.let { vat ->
            item {
                // The hero shows the basic difference, the same figure as the strong row of the
                // breakdown below.
                TaxHeroCard(
                    label = "부가세 기본 차이 (참고)",
                    amount = vat.basicDifference,
                    supporting = "${vat.periodStart} ~ ${vat.periodEnd} · 이 기기 장부 기준",
                )
            }
            item {
                TaxResultCard {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("장부 기준 계산 내역", style = figmaText(22, 32, FontWeight.Bold))
                        // An INCOMPLETE status switches the pill to a warning text in the expense
                        // color. Any other status shows the reference label in brand blue.
                        StatusPill(
                            if (vat.status == "INCOMPLETE") "확인할 거래가 남음" else "참고 계산",
                            if (vat.status == "INCOMPLETE") expenseRed else brandBlue,
                        )
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    TaxCalculationRow("판 돈 · 매출 부가세", vat.outputVat)
                    // The eligible input VAT is passed negated, so it prints as a deduction in the
                    // expense color.
                    TaxCalculationRow("쓴 돈 · 공제 가능한 매입 부가세", -vat.eligibleInputVat, expenseRed)
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    TaxCalculationRow("낼 부가세 기본 차이", vat.basicDifference, brandBlue, strong = true)
                }
            }
            // The review card appears when any entry still lacks a tax class or any expense is
            // unreviewed.
            if (vat.unknownCount > 0 || vat.unreviewedExpenseCount > 0) {
                item {
                    // Math.addExact throws on Long overflow, and runCatching turns that into null.
                    // The won suffix is then left out while the count is still shown.
                    val unresolvedTotal = runCatching {
                        Math.addExact(vat.unknownGrossAmount, vat.unreviewedExpenseGrossAmount)
                    }.getOrNull()
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        TaxReviewCard(
                            label = "확인이 필요한 장부",
                            value = "${vat.unknownCount + vat.unreviewedExpenseCount}건" +
                                (unresolvedTotal?.let { " · ${readableWon(it)}" } ?: ""),
                            supporting = "세금 구분과 공제 증빙을 확인하면 참고값이 달라질 수 있어요.",
                            onReview = onReviewEvidence,
                        )
                        if (vat.unknownCount > 0) {
                            Text(
                                "세금 구분 미확인 ${vat.unknownCount}건 · ${readableWon(vat.unknownGrossAmount)}",
                                color = textMuted,
                                style = figmaText(18, 26),
                            )
                        }
                        if (vat.unreviewedExpenseCount > 0) {
                            Text(
                                "공제 검토 전 지출 ${vat.unreviewedExpenseCount}건 · ${readableWon(vat.unreviewedExpenseGrossAmount)}",
                                color = textMuted,
                                style = figmaText(18, 26),
                            )
                        }
                    }
                }
            }
            // Marks the result as reviewed, which brings the period card back under the result so
            // another period can be picked.
            item {
                OutlinedButton(
                    onClick = { reviewed.value = true },
                    Modifier.heightIn(min = 56.dp),
                ) { Text("확인 완료") }
            }
            item { TaxGrounds(vat.ruleset, vat.sources, vat.limitations, vat.dataAsOf) }
        }

        // The period card shows before any result exists and again after the result is reviewed. A
        // fresh result hides it until the next review.
        if (preview.value == null || reviewed.value) {
            item {
                AppCard(Modifier.fillMaxWidth()) {
                    // The title switches to the "choose again" wording once a result is on screen.
                    Text(if (preview.value == null) "계산할 기간" else "기간 다시 선택", style = figmaText(22, 32, FontWeight.Bold))
                    AdaptiveRow(Modifier.padding(top = 16.dp), spacing = 12.dp) {
                        vatInputRowContent(scope, api, start, busy, preview, error, end, reviewed, it)
                    }
                    Text(
                        "이 기기에 저장한 장부와 직접 확인한 세금 구분으로 계산합니다.",
                        Modifier.padding(top = 10.dp),
                        color = textMuted,
                        style = figmaText(16, 24),
                    )
                }
            }
        }

        if (preview.value == null) {
            item {
            }
        }
    }
}

// Loads the preview for the dates in the fields; a second call while one runs does nothing. A new
// result must be acknowledged again before the period card returns.
private suspend fun fetchVatPreview(
    api: DaybookApi,
    busy: MutableState<Boolean>,
    preview: MutableState<VatPreview?>,
    error: MutableState<String?>,
    reviewed: MutableState<Boolean>,
    start: MutableState<String>,
    end: MutableState<String>,
) {
    // While a load is running, later calls return at once, so repeated taps do not start
    // overlapping requests.
    if (busy.value) return
    busy.value = true
    error.value = null
    try {
        // The dates go to api.vatPreview exactly as typed. A malformed or out-of-range period
        // comes back as a failure, which taxError turns into text (INVALID_DATE_RANGE, for
        // example).
        preview.value = api.vatPreview(start.value, end.value)
        // A new result has to be reviewed again, so the period card stays hidden until the user
        // confirms.
        reviewed.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = taxError(e)
    } finally {
        // finally runs on success, failure and cancellation alike, so busy is cleared whenever the
        // call ends.
        busy.value = false
    }
}

/**
 * Lays out the start field, the end field and the calculate button with the single modifier that
 * AdaptiveRow passes in, so all three are sized the same way.
 */
@Composable
private fun vatInputRowContent(
    scope: CoroutineScope,
    api: DaybookApi,
    start: MutableState<String>,
    busy: MutableState<Boolean>,
    preview: MutableState<VatPreview?>,
    error: MutableState<String?>,
    end: MutableState<String>,
    reviewed: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = start.value,
        onValueChange = {
            start.value = it
            preview.value = null
            error.value = null
            reviewed.value = false
        },
        modifier = modifier,
        enabled = !busy.value,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
        label = { Text("시작일") },
        prefix = { Text("YYYY-MM-DD · ") },
    )
    OutlinedTextField(
        value = end.value,
        onValueChange = {
            end.value = it
            preview.value = null
            error.value = null
            reviewed.value = false
        },
        modifier = modifier,
        enabled = !busy.value,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        label = { Text("종료일") },
        prefix = { Text("YYYY-MM-DD · ") },
    )
    // Starts the shared load. While it runs, the button is disabled and shows a spinner instead of
    // its label.
    Button(
        onClick = {
            scope.launch {
                fetchVatPreview(api, busy, preview, error, reviewed, start, end)
            }
        },
        modifier = modifier.heightIn(min = 48.dp),
        enabled = !busy.value,
    ) {
        if (busy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text("계산")
        }
    }
}

/**
 * Thin getters and setters over MutableState, used by loadVatPreview and VatPreviewFields. None of
 * them does more than read or write value.
 */
private fun startText(state: MutableState<String>): String = state.value

private fun endText(state: MutableState<String>): String = state.value

private fun result(state: MutableState<VatPreview?>): VatPreview? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun messageText(state: MutableState<String?>): String? = state.value

private fun setStartText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEndText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setResult(state: MutableState<VatPreview?>, value: VatPreview?) {
    state.value = value
}

private fun MutableState<String?>.setMessage(value: String?) {
    this.value = value
}

private fun isEditingPeriod(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingPeriod(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Top-level counterpart of the screen's local clearResult: it empties the preview and the message.
 */
private fun clearResult(result: MutableState<VatPreview?>, message: MutableState<String?>) {
    setResult(result, null)
    message.setMessage(null)
}

/**
 * Starts a VAT preview load without suspending the caller. The dates are read before the coroutine
 * starts, so edits made during the request do not change what is asked. loading is set and the old
 * result cleared synchronously, and a success also ends period editing.
 */
internal fun loadVatPreview(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    start: MutableState<String>,
    end: MutableState<String>,
    result: MutableState<VatPreview?>,
    message: MutableState<String?>,
    api: DaybookApi,
    editingPeriod: MutableState<Boolean>
) {
    // Returns at once while a load is running, so a double tap starts only one request.
    if (isLoading(loading)) return
    val requestedStart = startText(start)
    val requestedEnd = endText(end)
    setLoading(loading, true)
    clearResult(result, message)
    scope.launch {
        try {
            setResult(result, api.vatPreview(requestedStart, requestedEnd))
            // editingPeriod turns false only on success. On failure the period stays editable next
            // to the error.
            setEditingPeriod(editingPeriod, false)
        } catch (e: CancellationException) {
            // Cancellation propagates without showing an error message.
            throw e
        } catch (error: Throwable) {
            // A failure becomes user text through taxError, and the result stays cleared.
            message.setMessage(taxError(error))
        } finally {
            setLoading(loading, false)
        }
    }
}

/**
 * Field-and-button variant that loads through loadVatPreview. Edits clear the result and message
 * but, unlike vatInputRowContent, leave editingPeriod as it is.
 */
@Composable
private fun VatPreviewFields(
    scope: kotlinx.coroutines.CoroutineScope,
    api: DaybookApi,
    start: MutableState<String>,
    loading: MutableState<Boolean>,
    result: MutableState<VatPreview?>,
    message: MutableState<String?>,
    end: MutableState<String>,
    editingPeriod: MutableState<Boolean>,
    fieldModifier: Modifier
) {
    OutlinedTextField(
        value = startText(start),
        onValueChange = { value ->
            setStartText(start, value)
            clearResult(result, message)
        },
        label = { Text("시작일") },
        singleLine = true,
        enabled = !isLoading(loading),
        modifier = fieldModifier
    )
    OutlinedTextField(
        value = endText(end),
        onValueChange = { value ->
            setEndText(end, value)
            clearResult(result, message)
        },
        label = { Text("종료일") },
        singleLine = true,
        enabled = !isLoading(loading),
        modifier = fieldModifier
    )
    // While a request runs, the button shows a loading label and is disabled.
    Button(
        onClick = { loadVatPreview(scope, loading, start, end, result, message, api, editingPeriod) },
        enabled = !isLoading(loading),
        modifier = fieldModifier.heightIn(min = 64.dp)
    ) {
        Text(if (isLoading(loading)) "불러오는 중…" else "장부에서 계산", style = figmaText(20, 30, FontWeight.Bold))
    }
}


/**
 * Navy summary card: a small label, the amount in large white type through readableWon, and a
 * supporting line.
 */
@Composable
private fun TaxHeroCard(label: String, amount: Long, supporting: String) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = TaxDesignNavy,
        shadowElevation = 6.dp,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 190.dp)
                .padding(horizontal = 48.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = Color(0xFFD6DFF7), style = figmaText(22, 32, FontWeight.Medium))
            Text(readableWon(amount), color = Color.White, style = figmaText(56, 64, FontWeight.Bold))
            Text(supporting, color = Color(0xFFD6DFF7), style = figmaText(20, 30))
        }
    }
}

/**
 * Draws one label and amount. A plain row fits the label, a gap and the amount into the measured
 * width. A strong row stacks a divider, the label and a centred amount. The font size drops as the
 * formatted amount gets longer, so large sums still fit.
 */
@Composable
private fun TaxCalculationRow(
    label: String,
    value: Long,
    color: Color = textStrong,
    strong: Boolean = false,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        val rowWidth = maxWidth
        // Example for a 400dp row: divider 368dp, valueBox 344dp, labelBox about 192.6dp and
        // availableValueWidth about 151.4dp. The gap is 56dp, so the three parts add up to exactly
        // 400dp.
        val divider = (rowWidth - 32.dp).coerceAtMost(620.dp)
        val valueBox = (rowWidth - 56.dp).coerceAtMost(560.dp)
        val labelBox = valueBox * 0.56f
        // Counts the characters of the formatted amount, including any separators or unit
        // readableWon adds, so the thresholds refer to the printed text.
        val valueGlyphs = readableWon(value).length
        // Example for an 800dp row: valueBox reaches its 560dp cap, labelBox is 313.6dp, the
        // amount box 246.4dp and the gap its 110dp cap. That totals 670dp, and the remaining width
        // stays empty at the end.
        val availableValueWidth = valueBox - labelBox
        // Plain rows: 14 or more characters use 18sp, 12 or 13 use 20sp, and shorter amounts use
        // 22sp. Strong rows have their own thresholds below.
        val valueFont = when {
            valueGlyphs >= 14 -> 18
            valueGlyphs >= 12 -> 20
            else -> 22
        }.sp
        if (strong) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                HorizontalDivider(thickness = 1.dp, modifier = Modifier.width(divider))
                Text(label, color = color, style = figmaText(14, 20, FontWeight.Medium))
                Text(
                    readableWon(value),
                    color = color,
                    textAlign = TextAlign.Center,
                    style = figmaText(
                        when {
                            // Strong rows: 13 or more characters use 20sp, 10 to 12 use 22sp, and
                            // shorter amounts use 24sp.
                            valueGlyphs >= 13 -> 20
                            valueGlyphs >= 10 -> 22
                            else -> 24
                        },
                        34,
                        FontWeight.Bold,
                    ),
                )
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().heightIn(min = 30.dp),
            ) {
                Text(
                    label,
                    Modifier.width(labelBox),
                    color = color,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = figmaText(18, 26, FontWeight.Medium),
                )
                // The gap is the row width left beyond valueBox, capped at 110dp, so label, gap and
                // value together never exceed the row.
                Spacer(Modifier.width((rowWidth - valueBox).coerceAtMost(110.dp)))
                // Clip with softWrap off keeps the amount on one line. An amount wider than its
                // box is cut off rather than wrapped.
                Text(
                    readableWon(value),
                    Modifier.width(availableValueWidth),
                    color = color,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Clip,
                    textAlign = TextAlign.End,
                    style = figmaText(valueFont.value.toInt(), 26, FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * Alternative row layout chosen by the box width. A total row gets a blue bold label and a larger
 * amount; the caller picks the amount color.
 */
@Composable
private fun BoxWithConstraintsScope.taxCalculationRowContent(
    label: String,
    isTotal: Boolean,
    amount: Long,
    amountColor: androidx.compose.ui.graphics.Color,
) {
    val labelColor = if (isTotal) brandBlue else textStrong
    // Narrow layouts stack the label above the amount; wider ones place them side by side.
    if (maxWidth < 520.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = figmaText(22, 32, if (isTotal) FontWeight.Bold else FontWeight.Medium),
                color = labelColor,
            )
            Text(
                readableWon(amount),
                modifier = Modifier.padding(top = 4.dp),
                style = figmaText(if (isTotal) 36 else 28, if (isTotal) 44 else 36, FontWeight.Bold),
                color = amountColor,
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                style = figmaText(22, 32, if (isTotal) FontWeight.Bold else FontWeight.Medium),
                color = labelColor,
            )
            Text(
                readableWon(amount),
                style = figmaText(if (isTotal) 36 else 28, if (isTotal) 44 else 36, FontWeight.Bold),
                color = amountColor,
            )
        }
    }
}

/**
 * Chip colors: white with muted text when unselected, brand blue with white text when selected.
 */
@Composable
private fun taxFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Color.White,
    labelColor = textMuted,
    selectedContainerColor = brandBlue,
    selectedLabelColor = Color.White,
)

/**
 * The whole amber card is clickable and calls onReview. A tap hint is appended to the supporting
 * line.
 */
@Composable
private fun TaxReviewCard(
    label: String,
    value: String,
    supporting: String,
    onReview: () -> Unit,
) {
    Surface(
        onClick = onReview,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = TaxDesignAmber,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .padding(32.dp),
        ) {
            Text(
                text = label,
                style = figmaText(22, 32, FontWeight.Medium),
                color = textMuted,
            )
            Text(
                text = value,
                modifier = Modifier.padding(top = 4.dp),
                style = figmaText(40, 48, FontWeight.Bold),
                color = TaxDesignAmberText,
            )
            Text(
                text = "$supporting · 눌러서 확인",
                modifier = Modifier.padding(top = 6.dp),
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
    }
}

/**
 * White rounded container with 32dp padding that holds the calculation rows.
 */
@Composable
private fun TaxResultCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
        ) {
            content()
        }
    }
}

/**
 * Always shows the ruleset, the data date and the limitations. The source list appears only after
 * the header row is tapped to expand it.
 */
@Composable
private fun TaxGrounds(
    ruleset: String,
    sources: List<String>,
    limitations: List<String>,
    dataAsOf: String,
) {
    val uriHandler = LocalUriHandler.current
    // Collapse the source list again whenever the ruleset or data date changes.
    var expanded by remember(ruleset, dataAsOf) { mutableStateOf(false) }
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "판단 근거",
            style = figmaText(20, 28, FontWeight.Bold),
        )
        Text(
            text = ruleset,
            modifier = Modifier.padding(top = 4.dp),
            style = figmaText(18, 26),
            color = textMuted,
        )
        Text(
            text = dataAsOf,
            style = figmaText(18, 26),
            color = textMuted,
        )
        limitations.forEach { limitation ->
            Text(
                text = "· $limitation",
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "근거 자료",
                style = figmaText(20, 28, FontWeight.Bold),
            )
            Text(
                text = if (expanded) "접기" else "펼치기",
                style = figmaText(18, 26, FontWeight.Bold),
            )
        }
        if (expanded) {
            sources.forEach { source ->
                Text(
                    text = source,
                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(source) } },
                    style = figmaText(18, 26),
                    color = textMuted,
                )
            }
        }
    }
}

/*
 * The TaxFormScreen composable shows the tax form workspace and passes on the review callbacks.
 */

@Composable
fun TaxFormScreen(
    api: DaybookApi,
    state: TaxFormWorkspaceState = rememberTaxFormWorkspaceState(api),
    onEvidence: () -> Unit = {},
    onOpenLedger: () -> Unit = {},
) {
    // Passes the evidence callback on as the evidence review action and the ledger callback as the
    // sales review action.
    TaxFormWorkspace(
        api = api,
        workspace = state,
        onReviewEvidence = onEvidence,
        onReviewSales = onOpenLedger,
    )
}

/**
 * Heading, guide and button texts for the ledger reference card, written as escaped string
 * literals. The button title changes while the reference is loading.
 */
private fun taxBaseCandidateHeading() = "2026\ub144 \uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0"
private fun taxBaseCandidateGuide() =
    "\uc774 \uae30\uae30\uc5d0 \uc800\uc7a5\ud55c \uc62c\ud574 \uc7a5\ubd80\ub85c \ucc38\uace0\uac12\uc744 \uacc4\uc0b0\ud569\ub2c8\ub2e4. \uacf5\uc81c\u00b7\uac10\uba74\u00b7\uae30\ub0a9\ubd80\uc138\uc561\uc740 \uc790\ub3d9 \ud655\uc815\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."
private fun calculateReferenceTitle(loading: Boolean) =
    if (loading) "\uc7a5\ubd80 \ucc38\uace0 \uacc4\uc0b0 \uc911\u2026" else "\uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0 \uacc4\uc0b0"

/**
 * Read and write helpers over MutableState for the income-tax cards. Each one touches only value.
 */
private fun isBusy(state: MutableState<Boolean>) = state.value

internal fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

private fun message(state: MutableState<String?>) = state.value

private fun amountText(state: MutableState<String?>) = state.value

private fun isConfirmed(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setConfirmed(value: Boolean) {
    this.value = value
}

private fun estimate(state: MutableState<IncomeEstimate?>) = state.value

private fun submitting(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setSubmitting(value: Boolean) {
    this.value = value
}

private fun input(state: MutableState<IncomeLedgerInput>) = state.value

private fun referenceReply(state: MutableState<AssistantReply?>) = state.value

private fun isReferenceLoading(state: MutableState<Boolean>) = state.value

private fun MutableState<Boolean>.setReferenceLoading(value: Boolean) {
    this.value = value
}

private fun referenceMessage(state: MutableState<String?>) = state.value

private fun candidateText(state: MutableState<String?>) = state.value

private fun labelText(state: MutableState<String?>) = state.value

private fun noteText(state: MutableState<String?>) = state.value

private fun MutableState<IncomeEstimate?>.setEstimate(value: IncomeEstimate?) {
    this.value = value
}

private fun MutableState<AssistantReply?>.setLedgerReference(value: AssistantReply?) {
    this.value = value
}

private fun MutableState<String?>.setReferenceMessage(value: String?) {
    this.value = value
}

/**
 * Called on every input edit in the income card. An edit therefore drops the last estimate and
 * message, and the check has to be ticked again.
 */
private fun clearConfirmation(
    confirmed: MutableState<Boolean>,
    result: MutableState<IncomeEstimate?>,
    message: MutableState<String?>,
) {
    confirmed.setConfirmed(false)
    result.setEstimate(null)
    message.setMessage(null)
}

// Requests an estimate only for a confirmed candidate that carries an amount.
internal fun calculate(
    candidate: IncomeTaxableBaseCandidate?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    message: MutableState<String?>,
    api: DaybookApi,
    result: MutableState<IncomeEstimate?>,
) {
    // While a request is running, repeated taps return at once.
    if (isBusy(busy)) return
    val amount = candidate?.amount
    // Without a candidate amount or a ticked check, nothing is requested and the guidance message
    // below is shown instead.
    if (amount != null && isConfirmed(confirmed)) {
        busy.setBusy(true)
        message.setMessage(null)
        scope.launch {
            // On success the new estimate replaces the old one; any failure becomes text through
            // taxError.
            runCatching { api.incomeEstimate(amount) }
                .onSuccess { result.setEstimate(it) }
                .onFailure { message.setMessage(taxError(it)) }
            // busy is cleared after either outcome, which enables the button again.
            busy.setBusy(false)
        }
        return
    }
    // Guidance shown when the request is refused before anything is sent.
    message.setMessage(
        "\uc9c0\uc6d0 \ubc94\uc704 \uc548\uc758 \uae08\uc561\uacfc \uc870\uc815 \ub0b4\uc6a9\uc744 \uc785\ub825\ud558\uace0, \ud45c\uc2dc\ub41c \uacfc\uc138\ud45c\uc900 \ud6c4\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."
    )
}

/**
 * Fixed question that ledgerReferenceAction sends as the entire assistant request.
 */
private val taxLedgerReferenceQuery =
    "2026\ub144 \uc7a5\ubd80 \uae30\uc900 \uc885\ud569\uc18c\ub4dd\uc138 \uc608\uc0c1\ud574\uc918"

/**
 * Asks the assistant for the ledger-based income reference. The shared busy flag blocks a second
 * start. The reply and the message are cleared before the request, so the card does not show the
 * previous answer while loading.
 */
internal fun ledgerReferenceAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    referenceLoading: MutableState<Boolean>,
    referenceReply: MutableState<AssistantReply?>,
    referenceMessage: MutableState<String?>,
    api: DaybookApi,
) {
    if (isBusy(busy)) return
    busy.setBusy(true)
    // referenceLoading is separate from busy, so only this card's button shows the loading label
    // while busy disables everything that shares it.
    referenceLoading.setReferenceLoading(true)
    referenceReply.setLedgerReference(null)
    referenceMessage.setReferenceMessage(null)
    scope.launch {
        try {
            referenceReply.setLedgerReference(
                api.assistantQuery(
                    AssistantQueryRequest(
                        taxLedgerReferenceQuery,
                    )
                )
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown, and finally still clears both flags.
            throw error
        } catch (error: Throwable) {
            referenceMessage.setReferenceMessage(taxError(error))
        } finally {
            referenceLoading.setReferenceLoading(false)
            busy.setBusy(false)
        }
    }
}

/**
 * Heading, guide text and reference button of the ledger reference card.
 */
@Composable
internal fun ColumnScope.appCardContent(
    scope: CoroutineScope,
    api: DaybookApi,
    busy: MutableState<Boolean>,
    referenceLoading: MutableState<Boolean>,
    referenceReply: MutableState<AssistantReply?>,
    referenceMessage: MutableState<String?>,
) {
    Text(
        taxBaseCandidateHeading(),
        style = figmaText(22, 32, FontWeight.Bold),
        color = brandBlue,
    )
    Text(
        taxBaseCandidateGuide(),
        style = figmaText(18, 26),
        color = textMuted,
        modifier = Modifier.padding(top = 6.dp),
    )

    Button(
        onClick = remember(scope, api) {
            { ledgerReferenceAction(scope, busy, referenceLoading, referenceReply, referenceMessage, api) }
        },
        modifier = Modifier
            .padding(top = 16.dp)
            .heightIn(min = 64.dp),
        enabled = !isBusy(busy),
    ) {
        Text(
            calculateReferenceTitle(isReferenceLoading(referenceLoading)),
            style = figmaText(20, 30, FontWeight.Bold)
        )
    }

}

// Card content of the income tax screen: ledger-based or direct taxable base input,
// the calculated candidate and the confirmation row with the calculation button.
@Composable
internal fun ColumnScope.incomeTaxScreenCardContent(
    scope: CoroutineScope,
    api: DaybookApi,
    candidate: IncomeTaxableBaseCandidate?,
    useLedgerBasis: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    ledgerSuggestion: MutableState<IncomeLedgerInput?>,
    confirmedBased: MutableState<Boolean>,
    confirmedCalculationSignature: MutableState<IncomeEstimate?>,
    confirmedResultSignature: MutableState<String?>,
    incomeAdjustment: MutableState<String>,
    costExclusion: MutableState<String>,
    deductionAdjustment: MutableState<String>,
    taxableBase: MutableState<String>,
) {
    // The ledger basis shows the loaded ledger figures and three adjustment fields. The other
    // branch asks for a taxable base typed in directly.
    if (useLedgerBasis.value) {
        Text("장부를 참고해 계산하기", color = brandBlue, fontWeight = FontWeight.Bold)
        Text(
            "장부의 남는 돈은 세금 계산의 시작 자료입니다. 다른 소득과 비용 조정·소득공제를 확인해야 합니다.",
            modifier = Modifier.padding(top = 6.dp),
        )
        // Loading a suggestion also clears any confirmation and estimate, because the base it
        // feeds may change.
        Button(
            onClick = { loadLedgerSuggestion(scope, loading, ledgerSuggestion, confirmedBased, confirmedCalculationSignature, confirmedResultSignature, api) },
            enabled = !loading.value,
            modifier = Modifier.padding(top = 10.dp).heightIn(min = 48.dp),
        ) {
            Text(if (loading.value) "불러오는 중…" else "2026년 장부 불러오기")
        }
        ledgerSuggestion.value?.let { suggestion ->
            Text(
                text = "${suggestion.periodStart} ~ ${suggestion.periodEnd} · 이 기기 장부 기준",
                modifier = Modifier.padding(top = 10.dp),
            )
            // Long ledger cursors are shortened to their head and tail.
            val cursor = suggestion.ledgerCursor?.let {
                // Example: a 40-character cursor shows its first 16 characters, an ellipsis and
                // its last 8, 25 characters in all. A cursor of 28 characters or fewer is shown
                // whole.
                if (it.length > 28) it.take(16) + "…" + it.takeLast(8) else it
            }
            Text(
                text = "데이터 기준 ${suggestion.dataAsOf.take(19).replace('T', ' ')}" +
                    (cursor?.let { " · 원장 커서 $it" } ?: ""),
                modifier = Modifier.padding(top = 3.dp),
                color = textMuted,
                fontSize = 11.displaySp,
            )
            // These rows show the ledger figures as loaded. Only the last one, the strong row, is
            // the reference result the formula below starts from.
            TaxCalculationRow("장부 매출", suggestion.sales)
            TaxCalculationRow("장부 지출", suggestion.expenses)
            TaxCalculationRow("장부상 남는 돈", suggestion.recordedResult)
            TaxCalculationRow("부가세 확인분 제외 장부 참고 수지", suggestion.referenceResult, brandBlue, true)
            if (suggestion.unknownCount > 0) {
                Text(
                    "세금 구분 미확인 ${suggestion.unknownCount}건 · ${readableWon(suggestion.unknownGross)}은 부가세를 추정하지 않고 총액으로 포함했습니다.",
                    color = expenseRed,
                )
            }
            OutlinedTextField(
                value = incomeAdjustment.value,
                onValueChange = {
                    incomeAdjustment.value = it.filter(Char::isDigit).take(24)
                    clearConfirmation(confirmedBased, confirmedCalculationSignature, confirmedResultSignature)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("추가 소득") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = costExclusion.value,
                onValueChange = {
                    costExclusion.value = it.filter(Char::isDigit).take(24)
                    clearConfirmation(confirmedBased, confirmedCalculationSignature, confirmedResultSignature)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("비용 제외 금액") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = deductionAdjustment.value,
                onValueChange = {
                    deductionAdjustment.value = it.filter(Char::isDigit).take(24)
                    clearConfirmation(confirmedBased, confirmedCalculationSignature, confirmedResultSignature)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("확인한 공제·조정") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // States the formula the candidate follows. The candidate itself comes in as the
            // candidate parameter, computed by the caller.
            Text(
                "계산 입력 = 부가세 확인분 제외 장부 참고 수지 + 추가 소득 + 비용 제외 금액 − 확인한 공제·조정",
                modifier = Modifier.padding(top = 8.dp),
            )
            suggestion.checklist.forEach { text ->
                Text("• $text", modifier = Modifier.padding(top = 4.dp))
            }
            suggestion.limitations.forEach { text ->
                Text("• $text", modifier = Modifier.padding(top = 4.dp))
            }
        }
    } else {
        Text("확인한 과세표준 직접 입력", color = brandBlue, fontWeight = FontWeight.Bold)
        Text("과세표준은 소득에서 필요한 비용과 소득공제를 반영한 세금 계산 기준 금액입니다.", modifier = Modifier.padding(top = 6.dp))
        OutlinedTextField(
            value = taxableBase.value,
            onValueChange = {
                taxableBase.value = it.filter(Char::isDigit).take(24)
                clearConfirmation(confirmedBased, confirmedCalculationSignature, confirmedResultSignature)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            enabled = !loading.value,
            label = { Text("확인한 과세표준") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
    // With a candidate, shows its amount and whether it was floored at zero; without one, an input
    // hint is shown instead.
    candidate?.let { base ->
        HorizontalDivider(modifier = Modifier.padding(top = 10.dp))
        TaxCalculationRow("확인할 과세표준 후보", base.amount, brandBlue, true)
        Text(
            if (base.wasFlooredAtZero) {
                "조정 전 계산 결과가 0원보다 작아 후보를 0원으로 표시했습니다. 결손금 이월·공제는 자동 적용되지 않습니다."
            } else {
                "입력한 금액과 조정을 반영한 계산 후보이며, 신고 과세표준으로 자동 확정되지 않습니다."
            },
            color = if (base.wasFlooredAtZero) expenseRed else textMuted,
            fontSize = 13.displaySp,
        )
    } ?: run {
        // No hint while the ledger basis is chosen but not loaded yet.
        if (!(useLedgerBasis.value && ledgerSuggestion.value == null)) {
            Text(
                "빈칸 없이 999,999,999,999원 이하의 원 단위 금액을 입력해 주세요.",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.displaySp,
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A tick counts only when a candidate exists. Toggling in either direction drops the last
        // estimate and message.
        Checkbox(
            checked = confirmedBased.value,
            onCheckedChange = {
                confirmedBased.value = it && candidate != null
                confirmedCalculationSignature.value = null
                confirmedResultSignature.value = null
            },
            enabled = candidate != null && !loading.value,
        )
        // The confirmation sentence repeats every figure the user is agreeing to. In ledger mode
        // it also prints the three adjustments.
        Text(
            candidate?.let { base ->
                if (useLedgerBasis.value) {
                    "위 과세표준 후보 ${readableWon(base.amount)}, 추가 소득 ${readableWon(incomeAdjustment.value.toLong())}, 비용 제외 ${readableWon(costExclusion.value.toLong())}, 공제·조정 ${readableWon(deductionAdjustment.value.toLong())}을 확인했습니다."
                } else {
                    "위 과세표준 후보 ${readableWon(base.amount)}을 확인했습니다."
                }
            } ?: "과세표준 후보를 먼저 계산해 주세요.",
            modifier = Modifier.weight(1f),
        )
    }
    // The state arguments line up with calculate's parameters: loading acts as busy,
    // confirmedResultSignature receives the message, and confirmedCalculationSignature receives
    // the estimate.
    Button(
        onClick = {
            calculate(candidate, scope, loading, confirmedBased, confirmedResultSignature, api, confirmedCalculationSignature)
        },
        enabled = !loading.value && confirmedBased.value && candidate != null,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(if (loading.value) "계산 중…" else "기본세율 참고 계산")
    }
}

/**
 * Replaces the ledger suggestion with a fresh load. running is set and the old suggestion and
 * confirmation are cleared at once. The coroutine then stores either the loaded input or an error
 * message in answer, and clears running.
 */
private fun loadLedgerSuggestion(
    scope: CoroutineScope,
    running: MutableState<Boolean>,
    ledgerInput: MutableState<IncomeLedgerInput?>,
    confirmed: MutableState<Boolean>,
    estimate: MutableState<IncomeEstimate?>,
    answer: MutableState<String?>,
    api: DaybookApi,
) {
    running.setBusy(true)
    ledgerInput.value = null
    clearConfirmation(confirmed, estimate, answer)
    scope.launch {
        runCatching { api.incomeLedgerInput() }
            .onSuccess { ledgerInput.value = it }
            .onFailure { answer.value = taxError(it) }
        running.value = false
    }
}

/**
 * Reads a deterministic ledger reference reply into a summary. It returns null if any check fails:
 * provider and intent, a valid period, unique fact ids, each required fact with its expected unit,
 * and consistent arithmetic.
 */
internal fun AssistantReply.incomeLedgerReferenceSummary(): IncomeLedgerReferenceSummary? {
    // Only this exact provider and intent pair is parsed. Other replies fall through to generic
    // rendering.
    if (provider != "DETERMINISTIC" || intent != "INCOME_TAX_LEDGER_REFERENCE") return null
    if (assistantPeriod(periodStart, periodEnd) == null) return null
    val facts = this.facts
    // Fact ids must be unique.
    if (facts.size != facts.map { it.id }.distinct().size) return null
    val factsById = facts.associateBy { it.id }
    val sales = incomeLedgerMoney(factsById, "ledger_sales") ?: return null
    val expenses = incomeLedgerMoney(factsById, "ledger_expenses") ?: return null
    val ledgerResult = incomeLedgerMoney(factsById, "ledger_recorded_result") ?: return null
    // The recorded result must equal sales minus expenses.
    if (runCatching { Math.subtractExact(sales, expenses) }.getOrNull() != ledgerResult) return null

    val nearTaxResult = incomeLedgerMoney(factsById, "income_reference_result") ?: return null
    // The taxable base and both tax figures must be zero or more; the other money facts may be
    // negative.
    val taxableBase = incomeLedgerMoney(factsById, "assumed_taxable_base", nonNegative = true) ?: return null
    val nationalIncomeTax = incomeLedgerMoney(factsById, "national_income_tax_reference", nonNegative = true) ?: return null
    val localIncomeTax = incomeLedgerMoney(factsById, "standard_local_income_tax_reference", nonNegative = true) ?: return null
    // The total tax is national plus local. An overflowing sum rejects the reply instead of
    // wrapping around.
    val estimatedTax = runCatching { Math.addExact(nationalIncomeTax, localIncomeTax) }.getOrNull() ?: return null
    // The count must have unit COUNT and be a non-negative Int. "3" passes; "-1", "3.0" and ""
    // fail.
    val unknownTaxCount = factsById["unknown_tax_count"]
        ?.takeIf { it.unit == "COUNT" }
        ?.value
        ?.toIntOrNull()
        ?.takeIf { it >= 0 }
        ?: return null
    val unknownTaxGross = incomeLedgerMoney(factsById, "unknown_tax_gross") ?: return null
    val nationalRuleset = incomeLedgerText(factsById, "income_ruleset") ?: return null
    val localRuleset = incomeLedgerText(factsById, "local_income_ruleset") ?: return null
    return IncomeLedgerReferenceSummary(
        sales, expenses, ledgerResult, nearTaxResult, taxableBase, nationalIncomeTax, localIncomeTax,
        estimatedTax, unknownTaxCount, unknownTaxGross, nationalRuleset, localRuleset,
    )
}

/**
 * Looks up a money fact. It must exist, have unit KRW and hold a canonical integer that matches
 * assistantMoneyPattern. With nonNegative set, negative amounts also give null.
 */
private fun incomeLedgerMoney(
    facts: Map<String, AssistantFact>,
    key: String,
    nonNegative: Boolean = false,
): Long? = facts[key]
    ?.takeIf { it.unit == "KRW" }
    ?.value
    ?.let { assistantMoneyValue(it) }
    ?.takeIf { !nonNegative || it >= 0 }

/**
 * Looks up a text fact with unit TEXT. A blank value counts as missing.
 */
private fun incomeLedgerText(facts: Map<String, AssistantFact>, key: String): String? = facts[key]
    ?.takeIf { it.unit == "TEXT" }
    ?.value
    ?.ifBlank { null }

/** Converts the turns into completed turns and filters them through [AssistantHistoryPolicy]. */
fun assistantHistory(turns: List<AssistantTurn>): List<AssistantHistoryItem> =
    AssistantHistoryPolicy.talkdocuOnly(
        turns.map { AssistantCompletedTurn(it.question, it.reply.answer, it.reply.provider) },
    )

// Status line above the assistant chat: a compact "connected" row when TALKDOCU is active,
// otherwise a tinted card with the current connection state and a retry button on error.
@Composable
private fun AssistantStatusLine(
    loading: Boolean,
    error: String?,
    status: AssistantStatus?,
    onRetry: () -> Unit
) {
    // The tinted card is used whenever the status is loading, failed, missing, disabled or not
    // TALKDOCU. Only an enabled TALKDOCU status gets the compact connected row.
    if (loading || error != null || status == null || !status.enabled || status.provider != "TALKDOCU") {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("톡도큐 베타", color = brandBlue, style = figmaText(size = 16, lineHeight = 24, weight = FontWeight.Bold))
                Text(
                    when {
                        loading -> "연결 상태 확인 중"
                        // The error text is shown as given, and only in this case does a retry
                        // button appear.
                        error != null -> error
                        status?.enabled == true && status.provider == "TALKDOCU" ->
                            status.roomLabel?.let { "연결됨 · $it" } ?: "연결됨"
                        else -> "기본 장부 질문 사용 가능"
                    },
                    color = if (error != null) MaterialTheme.colorScheme.error else textMuted,
                    style = figmaText(size = 16, lineHeight = 24)
                )
                if (error != null) {
                    TextButton(onClick = onRetry, modifier = Modifier.heightIn(min = 48.dp)) { Text("다시 시도") }
                }
            }
        }
    } else {
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text("톡도큐 연결됨", color = brandBlue, style = figmaText(size = 16, lineHeight = 24, weight = FontWeight.SemiBold))
            // A blank room label is hidden in the compact row.
            status.roomLabel?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = textMuted, style = figmaText(size = 16, lineHeight = 24))
            }
        }
    }
}

/**
 * Renders one assistant reply through AssistantAnswerContent: the answer or its summary card, an
 * optional listen button, clarification choices, reference cards, proposed actions and links.
 */
@Composable
internal fun AssistantAnswer(
    answer: AssistantReply,
    navigate: (Page) -> Unit,
    onClarification: (String) -> Unit = {},
    onListen: (() -> Unit)? = null,
    isSpeaking: Boolean = false,
    onReview: (AssistantProposedAction) -> Unit = {}
) {
    // BoxWithConstraints gives AssistantAnswerContent the available width, which decides its
    // gutter.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        AssistantAnswerContent(answer, onListen, onClarification, navigate, isSpeaking, onReview)
    }
}

/**
 * Picks one main body for the reply, in this order: a ledger summary card, a receivable card, or a
 * markdown bubble. It then adds the listen button, the data-as-of line, a fact list or rich cards,
 * proposed actions, limitations, source and link buttons, and page shortcuts. Cards that would
 * only repeat what a summary already shows are filtered out.
 */
@Composable
private fun BoxWithConstraintsScope.AssistantAnswerContent(reply: AssistantReply, onToggleSpeech: (() -> Unit)?, onClarificationSelect: (String) -> Unit, onNavigate: (Page) -> Unit, isSpeaking: Boolean, onAction: (AssistantProposedAction) -> Unit) {
    // Below 560dp the answer parts get an 8dp start gutter; wider layouts get none.
    val compactHorizontalPadding = maxWidth < 560.dp
    val answerGutter = if (compactHorizontalPadding) 8.dp else 0.dp
    val uriHandler = LocalUriHandler.current
    // Keyed on the request id and the answer, so a different reply in the same slot starts with
    // the sources dialog closed.
    var openedSources by remember(reply.requestId, reply.answer) {
        mutableStateOf<List<AssistantSource>?>(
            null,
        )
    }
    // Provides the evidence and notification callbacks used by the shortcuts further down.
    val extraScreens = LocalExtraScreenNavigation.current
    // The two parsers accept different intents, so at most one of them returns a value.
    val summary = reply.ledgerSummaryPrimary()
    val receivable = reply.receivableSummary()
    Column(Modifier.fillMaxWidth()) {
        val clarification = reply.clarification
        // The prompt goes through distinctAssistantClarification together with the answer, and the
        // panels receive its result, not the raw prompt.
        val speakableClarification = distinctAssistantClarification(
            reply.answer,
            clarification?.prompt,
        )
        // Limitation line that is left out of the list below for the current-month sales summary.
        val accrualNote = reply.limitations.firstOrNull {
            // The note is picked only for the current-month sales summary, because
            // AssistantLedgerSummary shows a note of the same kind itself. Leaving it out of the
            // limitation list below keeps it from appearing twice.
            summary?.id == "current_month_sales" &&
                    it.contains("이번 달 누계") && it.contains("지난달 전체")
        }
        if (summary != null) {
            AssistantLedgerSummary(
                reply = reply,
                fact = summary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter),
            ) {
                ledgerSummaryContent(
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        } else if (receivable != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter)
                    .widthIn(max = 936.dp),
                shape = RoundedCornerShape(
                    topStart = 22.dp,
                    topEnd = 22.dp,
                    bottomEnd = 22.dp,
                    bottomStart = 6.dp,
                ),
                color = Color.White,
                shadowElevation = 2.dp,
                border = BorderStroke(1.dp, Color(0xFFDCDBD5)),
            ) {
                summaryCard(
                    reply = reply,
                    summary = receivable,
                    onNavigate = onNavigate,
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        } else {
            AssistantMarkdownBubble(
                markdown = reply.answer,
                sources = reply.sources,
                onOpenUrl = { url -> uriHandler.assistantLinkClick(url) },
                onOpenCitations = { ids ->
                    reply.sources.filter { it.citationId in ids }
                        .takeIf { it.isNotEmpty() }
                        ?.let { openedSources = it }
                },
            ) {
                answerFooterContent(
                    speakableClarification = speakableClarification,
                    clarification = clarification,
                    onClarificationSelect = onClarificationSelect,
                )
            }
        }

        // The listen button appears only when the caller passes onListen.
        if (onToggleSpeech != null) {
            OutlinedButton(
                onClick = onToggleSpeech,
                modifier = Modifier
                    .padding(start = answerGutter, top = 10.dp)
                    .heightIn(min = 56.dp),
            ) {
                Text(
                    if (isSpeaking) "소리 멈추기" else "소리로 듣기",
                    style = figmaText(18, 26, FontWeight.Medium),
                )
            }
        }
        Text(
            "답변 기준 ${assistantDataAsOfLabel(reply.dataAsOf)} · ${assistantProviderLabel(reply.provider)}",
            color = textMuted,
            style = figmaText(16, 24),
            modifier = Modifier.padding(start = answerGutter, top = 6.dp),
        )

        // A fact_table card would show the same facts, so the plain fact list is skipped when the
        // reply has one.
        val hasFactTableCard = reply.cards.any { it.type == "fact_table" }
        if (summary == null && receivable == null && reply.facts.isNotEmpty() && !hasFactTableCard) {
            AppCard(Modifier
                .fillMaxWidth()
                .padding(start = answerGutter, top = 8.dp)) {
                reply.facts.forEach { fact ->
                    AdaptiveRow(Modifier, 8.dp) { rowModifier ->
                        Text(fact.label, rowModifier, color = textMuted)
                        // Won values go through assistantKrw, which prints a placeholder for any
                        // value that is not a canonical integer.
                        Text(
                            if (fact.unit == "KRW") assistantKrw(fact.value) else fact.value,
                            rowModifier,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Example: a receivable reply hides a fact_table card that mirrors its facts, and any
        // navigation card to the credit page, because the receivable card has its own button to
        // that page.
        val displayedCards = reply.cards.filter { card ->
            when {
                summary != null && card.repeats(reply.facts) -> false
                receivable != null && card.repeats(reply.facts) -> false
                receivable != null && card.type == "navigation" &&
                        suggestedPage(card.screen.orEmpty()) == Page.CREDIT -> false

                else -> true
            }
        }
        displayedCards.forEach {
            AssistantRichCard(
                it,
                Modifier
                    .fillMaxWidth()
                    .padding(start = answerGutter, top = 8.dp),
                onNavigate,
            )
        }

        reply.proposedActions.forEach { action ->
            AppCard(Modifier
                .fillMaxWidth()
                .padding(start = answerGutter, top = 8.dp)) {
                // isVoiceDirectAction decides whether the action gets a status note instead of a
                // save button.
                val isVoiceDirect = action.authorization.isVoiceDirectAction()
                Text(
                    when {
                        action.status == "SYNCED" -> "저장한 기록"
                        isVoiceDirect -> "음성 기록"
                        else -> "저장 전 초안 검토"
                    },
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    action.summary ?: "제안된 ${action.type} 작업입니다.",
                    Modifier.padding(top = 5.dp),
                    color = textMuted,
                )
                if (isVoiceDirect) {
                    Text(
                        when {
                            action.status == "SYNCED" -> "장부에 기록되었습니다."
                            else -> "음성 화면에서 저장 상태를 확인하거나 장부 내역을 확인해 주세요."
                        },
                        Modifier.padding(top = 4.dp),
                        color = textMuted,
                        fontSize = 12.displaySp,
                    )
                } else {
                    // The save button is enabled only while the action's status is PROPOSED.
                    Button(
                        onClick = { onAction(action) },
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .heightIn(min = 48.dp),
                        enabled = action.status == "PROPOSED",
                    ) { Text("장부에 저장") }
                }
            }
        }
        // When accrualNote is null, filterNot removes nothing and every limitation is listed.
        reply.limitations.filterNot { it == accrualNote }.forEach {
            Text(
                "• $it",
                Modifier.padding(start = answerGutter, top = 3.dp),
                color = textMuted,
                fontSize = 12.displaySp,
            )
        }
        if (reply.sources.isNotEmpty()) {
            TextButton(
                onClick = { openedSources = reply.sources },
                modifier = Modifier.padding(start = answerGutter),
            ) { Text("답변 근거 ${reply.sources.size}개 보기") }
        }
        // External links must pass the https check. Duplicates are dropped, and at most three
        // buttons are shown, numbered from 1.
        reply.sourceLinks.filter(AssistantLinkPolicy::isSafeExternalHttpsUrl).distinct().take(3)
            .forEachIndexed { index, link ->
                TextButton(
                    { uriHandler.openSourceLink(link) },
                    Modifier.padding(start = answerGutter),
                ) {
                    Text("관련 링크 ${index + 1}")
                }
            }
        // EVIDENCE and NOTIFICATIONS are handled here because suggestedPage has no Page for them.
        if (reply.suggestedScreen == "EVIDENCE") {
            TextButton(extraScreens.onEvidence, content = {
                Text("증빙 보관함으로 이동")
            })
        }
        if (reply.suggestedScreen == "NOTIFICATIONS") {
            TextButton(extraScreens.onNotifications, content = {
                Text("알림 센터 열기")
            })
        }
        // The suggested page gets its own button only when no navigation card already leads there.
        val suggestedDestination = suggestedPage(reply.suggestedScreen)?.takeIf { page ->
            receivable == null && reply.cards.none { card ->
                card.type == "navigation" && suggestedPage(card.screen.orEmpty()) == page
            }
        }
        suggestedDestination?.let { page ->
            TextButton(
                { onNavigate(page) },
                Modifier.padding(start = answerGutter),
            ) { Text("${page.label} 화면에서 자세히 보기") }
        }
        // One dialog serves both the full source list and the cited subset. Dismissing it sets
        // openedSources back to null.
        openedSources?.let { sources ->
            AssistantSourcesDialog(
                sources = sources,
                onDismiss = { openedSources = null },
                onOpenUrl = { url -> uriHandler.openSourceDialogLink(url) },
            )
        }
    }
}

/**
 * Places the clarification panel at the foot of the ledger summary card.
 */
@Composable
private fun ColumnScope.ledgerSummaryContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
}

/**
 * Receivable card: the clarification panel, the total owed, the largest customer's line when there
 * is one, and a button to the credit page.
 */
@Composable
private fun summaryCard(
    reply: AssistantReply,
    summary: AssistantReceivableSummary,
    onNavigate: (Page) -> Unit,
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    Row(
        Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
            Text("현재 미회수 외상매출금", color = textMuted, style = figmaText(16, 24))
            Text(
                readableWon(summary.total),
                Modifier.padding(top = 4.dp, bottom = 6.dp),
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
            )
            // The largest customer's line; its label already names how many others there are.
            listOfNotNull(summary.largestCustomerSummary?.let { it to (summary.largestAmount ?: 0L) }).forEach { (customerName, receivableBalance) ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(vertical = 10.dp),
                ) {
                    Text(
                        "· $customerName",
                        Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        readableWon(receivableBalance),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            TextButton(
                onClick = { onNavigate(Page.CREDIT) },
                contentPadding = PaddingValues(vertical = 10.dp),
            ) { Text("외상 리스트 전체 보기") }
        }
    }
}

/**
 * Clarification panel at the foot of the markdown bubble, stretched to full width.
 */
@Composable
private fun ColumnScope.answerFooterContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    AssistantClarificationPanel(
        Modifier.fillMaxWidth(),
        speakableClarification,
        clarification,
        onClarificationSelect,
    )
}

/**
 * Three link openers, one per entry point. Each repeats the same https check before calling
 * openUri and discards any failure.
 */
private fun UriHandler.openSourceLink(link: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(link)) return
    runCatching { openUri(link) }
}

private fun UriHandler.openSourceDialogLink(url: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(url)) return
    runCatching { openUri(url) }
}

private fun UriHandler.assistantLinkClick(url: String) {
    if (!AssistantLinkPolicy.isSafeExternalHttpsUrl(url)) return
    runCatching { openUri(url) }
}

// Only a consistent, deterministic receivable reply yields a summary; anything malformed yields null.
private fun AssistantReply.receivableSummary(): AssistantReceivableSummary? {
    // A receivable reply carries no period; a reply that names one is not treated as a receivable
    // balance.
    if (intent != "RECEIVABLE_BALANCE" || provider != "DETERMINISTIC" || periodStart != null || periodEnd != null) return null
    // Duplicate fact ids reject the reply before associateBy could hide one of them.
    if (facts.map { it.id }.distinct().size != facts.size) return null
    val facts = facts.associateBy { it.id }
    val total = facts["receivables"]?.takeIf { it.unit == "KRW" }?.value?.let { assistantMoneyValue(it) }?.takeIf { it >= 0L } ?: return null
    val customerCount = facts["receivable_customer_count"]?.takeIf { it.unit == "COUNT" }?.value?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
    val largestFact = facts["largest_receivable_customer"]
    // A zero total is consistent only with zero customers and no largest-customer fact, and gives
    // an empty summary.
    if (total == 0L) return if (customerCount == 0 && largestFact == null) AssistantReceivableSummary(0, 0, null, null) else null
    if (customerCount < 1 || largestFact?.unit != "KRW") return null
    // The label must start with the fixed prefix. The trimmed remainder becomes the customer text
    // and must not be empty.
    val largest = largestFact.label.takeIf { it.startsWith("가장 큰 거래처 · ") }
        ?.removePrefix("가장 큰 거래처 · ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Example: with 3 customers the label must end with " 외 2곳". With 1 customer it must not end
    // with any " 외 N곳" suffix.
    if (customerCount > 1 && !largest.endsWith(" 외 ${customerCount - 1}곳")) return null
    if (customerCount == 1 && largest.contains(Regex(" 외 [0-9]+곳$"))) return null
    // The largest amount must be positive and no larger than the total. Worked case: total
    // 500,000, 3 customers, largest 200,000 labelled "A 외 2곳" gives the summary 500,000, 3, "A 외
    // 2곳", 200,000.
    val largestAmount = assistantMoneyValue(largestFact.value)?.takeIf { it > 0L && it <= total } ?: return null
    return AssistantReceivableSummary(total, customerCount, largest, largestAmount)
}

/**
 * Card for a ledger summary fact: a title, a period chip, the amount in red when negative and blue
 * otherwise, then the supporting facts. The recorded-result hero adds an explanation. The sales
 * comparison labels the previous-month row with its date range and adds the comparison note.
 */
@Composable
private fun AssistantLedgerSummary(
    reply: AssistantReply,
    fact: AssistantFact,
    modifier: Modifier = Modifier,
    footer: @Composable ColumnScope.() -> Unit = {},
) = AppCard(modifier) {
    // The caller passes the fact returned by ledgerSummaryPrimary, which has already checked that
    // its value parses, so requireNotNull holds here.
    val value = requireNotNull(assistantMoneyValue(fact.value))
    val hero = fact.id == "recorded_result"
    // Every other fact of the reply is listed below the main amount as a supporting row.
    val supportingFacts = reply.facts.filterNot { it.id == fact.id }
    // The hero uses a fixed title; other summaries use the fact's own label.
    Text(if (hero) "장부상 남는 돈" else fact.label, fontSize = 20.displaySp, fontWeight = FontWeight.Bold)
    assistantPeriodLabel(reply.periodStart, reply.periodEnd)?.let { period ->
        Surface(
            Modifier.padding(top = 8.dp),
            shape = MaterialTheme.shapes.small,
            color = brandBlue.copy(alpha = 0.08f),
        ) {
            Text(
                period,
                Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                color = brandBlue,
                fontSize = 13.displaySp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    Text(
        readableWon(value),
        Modifier.padding(top = 12.dp),
        color = if (value < 0L) expenseRed else brandBlue,
        fontSize = 32.displaySp,
        fontWeight = FontWeight.Bold,
    )
    if (hero) {
        Text(
            "매출에서 기록한 지출을 뺀 금액입니다. 실제 통장 잔액이나 세법상 이익과 다를 수 있습니다.",
            Modifier.padding(top = 8.dp),
            color = textMuted,
            lineHeight = 21.displaySp,
        )
        if (supportingFacts.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            supportingFacts.forEach { AssistantSummaryFactRow(it) }
        }
    } else {
        if (supportingFacts.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
        }
        // Only the previous_month_sales row gets a supporting date range, built from the reply's
        // period start.
        supportingFacts.forEach { item ->
            AssistantSummaryFactRow(
                item,
                item.takeIf { it.id == "previous_month_sales" }?.let { assistantPreviousMonthLabel(reply.periodStart) },
            )
        }
        if (reply.facts.any { it.id == "sales_change" }) {
            // A matching limitation from the reply is preferred. The built-in sentence is used
            // only when no limitation contains both phrases.
            val comparisonLimitation = reply.limitations.firstOrNull {
                "이번 달 누계" in it && "지난달 전체" in it
            } ?: "이번 달은 현재까지의 누계이고, 지난달은 한 달 전체 금액입니다."
            Text(
                comparisonLimitation,
                Modifier.padding(top = 10.dp),
                color = textMuted,
                fontSize = 13.displaySp,
                lineHeight = 19.displaySp,
            )
        }
    }
    footer()
}

// Summary row for one tax assistant fact: lays out the label and value, stacking them
// in a column on narrow screens or large font scales.
@Composable
private fun AssistantSummaryFactRow(fact: AssistantFact, supportingText: String? = null) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        // amount is parsed for every fact, not only KRW ones, so a non-money value that reads as a
        // negative integer is also colored red.
        val amount = assistantMoneyValue(fact.value)
        val formattedValue = if (fact.unit == "KRW") {
            // A KRW value that does not parse shows a placeholder; non-money facts show their raw
            // text.
            amount?.let(::readableWon) ?: "금액 확인 필요"
        } else {
            fact.value
        }
        val valueColor = if (amount != null && amount < 0) expenseRed else textStrong
        // Below 360dp, or at a font scale of 1.3 or more, the label and value stack. Otherwise the
        // value sits at the end of a row.
        if (maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.3f) {
            Column {
                Text(fact.label, color = textMuted, fontSize = 13.displaySp)
                if (supportingText != null) Text(supportingText, color = textMuted, fontSize = 11.displaySp)
                Text(
                    formattedValue,
                    color = valueColor,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(fact.label, color = textMuted, fontSize = 13.displaySp)
                    if (supportingText != null) Text(supportingText, color = textMuted, fontSize = 11.displaySp)
                }
                Text(formattedValue, color = valueColor, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// Helpers that parse and check assistant periods, money values,
// timestamps, summary facts and fact-table cards.

// Only dates that round-trip unchanged through LocalDate are accepted.
private fun assistantPeriod(
    start: String?,
    end: String?,
): Pair<LocalDate, LocalDate>? {
    // A missing or blank end gives no period.
    if (start.isNullOrBlank() || end.isNullOrBlank()) {
        return null
    }
    val startDate =
        runCatching { LocalDate.parse(start) }
            .getOrNull()
            ?.takeIf { it.toString() == start }
            ?: return null
    val endDate =
        runCatching { LocalDate.parse(end) }
            .getOrNull()
            ?.takeIf { it.toString() == end }
            ?: return null

    // An end before the start is rejected. A single-day period with equal ends is accepted.
    return (startDate to endDate).takeIf { (periodStart, periodEnd) ->
        !periodEnd.isBefore(periodStart)
    }
}

private fun assistantPeriodLabel(
    start: String?,
    end: String?,
): String? {
    val (startDate, endDate) = assistantPeriod(start, end) ?: return null
    // A single-day period prints one date; otherwise both ends are joined with a tilde.
    return if (startDate == endDate) {
        startDate.toString()
    } else {
        "$startDate ~ $endDate"
    }
}

/**
 * Derives the previous month from the day before the current start. Example: a start of March 1
 * gives February 1 through the last day of February. A null or unparseable start makes parse
 * throw, and runCatching then returns null, so no label is shown.
 */
private fun assistantPreviousMonthLabel(currentStart: String?): String? =
    runCatching {
        val previousMonthEnd = LocalDate.parse(currentStart).minusDays(1)
        "${previousMonthEnd.withDayOfMonth(1)} ~ $previousMonthEnd"
    }.getOrNull()

/**
 * Returns the fact that heads the ledger summary card, or null when the reply does not fully
 * qualify. Recorded-result replies need only their own fact. Sales comparisons also need the
 * previous month, the change and the change rate, each with a fixed unit.
 */
private fun AssistantReply.ledgerSummaryPrimary(): AssistantFact? {
    if (
        provider != "DETERMINISTIC" ||
        assistantPeriod(periodStart, periodEnd) == null
    ) {
        return null
    }
    val primaryId = when (intent) {
        "RECORDED_RESULT" -> "recorded_result"
        "SALES_MONTH_COMPARISON" -> "current_month_sales"
        else -> return null
    }
    // singleOrNull rejects a primary fact that is missing and one that appears twice.
    val primary = facts.singleOrNull { it.id == primaryId } ?: return null
    if (primary.unit != "KRW" || assistantMoneyValue(primary.value) == null) {
        return null
    }
    if (intent == "SALES_MONTH_COMPARISON") {
        val required = mapOf(
            "previous_month_sales" to "KRW",
            "sales_change" to "KRW",
            "sales_change_rate" to "TEXT",
        )
        // Because all is inline, the return inside its lambda leaves ledgerSummaryPrimary itself,
        // so a missing or repeated required fact yields null directly.
        val comparisonReady = required.all { (id, unit) ->
            val fact = facts.singleOrNull { it.id == id } ?: return null
            // Each required fact must have its expected unit, be non-blank, and parse as money
            // when its unit is KRW.
            fact.unit == unit &&
                !fact.value.isBlank() &&
                (unit != "KRW" || assistantMoneyValue(fact.value) != null)
        }
        if (!comparisonReady) {
            return null
        }
    }
    return primary
}

/**
 * The pattern is checked first. toLongOrNull then also returns null for digit strings too large
 * for a Long.
 */
private fun assistantMoneyValue(value: String): Long? =
    value
        .takeIf { assistantMoneyPattern.matches(it) }
        ?.toLongOrNull()

/**
 * Parses an offset timestamp and shows it in Seoul time as "yyyy-MM-dd HH:mm". If parsing fails,
 * the first 19 characters are shown with T replaced by a space.
 */
private fun assistantDataAsOfLabel(value: String): String =
    runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(assistantSeoulZone)
            .format(assistantTimestampFormat)
    }.getOrElse {
        value.take(19).replace('T', ' ')
    }

/**
 * True when a fact_table card's rows match the facts one for one and in order: the first cell is
 * the label, the second the value and the third the unit, with a missing third cell counting as an
 * empty unit. An empty fact list never matches.
 */
private fun AssistantCard.repeats(facts: List<AssistantFact>): Boolean =
    type == "fact_table" &&
        rows.size == facts.size &&
        facts.isNotEmpty() &&
        rows.zip(facts).all { (row, fact) ->
            row.getOrNull(0) == fact.label &&
                row.getOrNull(1) == fact.value &&
                (row.getOrNull(2) ?: "") == fact.unit
        }

/**
 * Renders an assistant card by its type. Navigation cards get a button when suggestedPage knows
 * the screen, fact tables go to AssistantFactTable, and series charts draw bars plus a value list.
 * Any other type shows only its title.
 */
@Composable
internal fun AssistantRichCard(
    card: AssistantCard,
    modifier: Modifier = Modifier,
    navigate: (Page) -> Unit,
) = AppCard(modifier) {
    card.title?.let { Text(it, fontWeight = FontWeight.Bold) }
    when (card.type) {
        "navigation" -> {
            Text("관련 화면에서 세부 내용을 확인하세요.", modifier = Modifier.padding(top = 6.dp), color = textMuted)
            suggestedPage(card.screen.orEmpty())?.let { page ->
                Button(
                    onClick = { navigate(page) },
                    modifier = Modifier.padding(top = 8.dp).heightIn(min = 48.dp),
                ) { Text("${page.label} 열기") }
            }
        }
        "fact_table" -> AssistantFactTable(card)
        "series_chart" -> {
            val barColor = brandBlue
            val label = when (card.unit) {
                "KRW" -> "기간별 금액"
                "COUNT" -> "기간별 건수"
                else -> "기간별 값"
            }
            Text(label, modifier = Modifier.padding(top = 6.dp), color = textMuted, fontSize = 12.displaySp)

            // Each value is parsed as a Long. Any unparseable or negative value turns the chart
            // off, and only the list below is shown.
            val values = card.values.map { it.toLongOrNull() }
            // Bars are drawn only when every value parses to a non-negative number.
            if (values.all { it != null && it >= 0 }) {
                // Bars scale against the largest value. When every value is zero, 1 is used so the
                // division stays defined, and every bar gets the 2px minimum.
                val max = values.filterNotNull().maxOrNull()?.takeIf { it > 0 }?.toFloat() ?: 1f
                Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp)) {
                    // Each value owns a slot twice the bar width, with the bar in the slot's right
                    // half. Example: four values on a 400px canvas give a unitWidth of 50px and
                    // bars starting at x = 50, 150, 250 and 350.
                    val unitWidth = size.width / (values.size.coerceAtLeast(1) * 2f)
                    // This branch runs only when no value is null, so filterNotNull keeps the
                    // indices aligned with the labels.
                    values.filterNotNull().forEachIndexed { i, value ->
                        val heightRatio = value / max
                        // Bars are at least 2px tall, so zero values stay visible.
                        val barHeight = (size.height * heightRatio).coerceAtLeast(2f)
                        drawRoundRect(
                            barColor,
                            topLeft = Offset(unitWidth + i * unitWidth * 2, size.height - barHeight),
                            size = Size(unitWidth, barHeight),
                        )
                    }
                }
            } else {
                Text("음수 또는 확인 불가 값은 표로 표시합니다.", color = textMuted, fontSize = 12.displaySp)
            }
            // zip pairs labels with values, so an extra entry on either side is left out of the
            // list.
            card.labels.zip(card.values).forEach { (axis, value) ->
                val display = if (card.unit == "KRW") assistantKrw(value) else value
                AssistantSeriesValueRow(axis, display)
            }
        }
    }
}

// Shows a label and its value side by side in a row, or stacked in a column when the width is
// narrow or the font scale is large.
@Composable
private fun AssistantSeriesValueRow(label: String, value: String) {
    // 360dp and a 1.3 font scale are the same thresholds the summary fact rows use.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        if (
            maxWidth < 360.dp ||
            LocalDensity.current.fontScale >= 1.3f
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(label)
                Text(value, modifier = Modifier.padding(top = 2.dp), fontWeight = FontWeight.SemiBold)
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(label)
                Text(value, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// Draws the fact table of an assistant card, choosing between a horizontal and a stacked layout.
@Composable
fun AssistantFactTable(card: AssistantCard) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Header names that mark a unit column.
        val unitHeaders = setOf("단위", "unit", "Unit")
        val headerColumns = if (card.columns.isNotEmpty()) {
            // This filter matches the one in assistantFactTableVisibleFields, so header cells line up with row
            // cells. A column is dropped only if its header is a unit name and some row holds
            // "KRW" at that index.
            card.columns.filterIndexed { index, header ->
                val isUnitColumn = card.rows.any { it.getOrNull(index) == "KRW" } &&
                    header in unitHeaders
                !isUnitColumn
            }
        } else {
            // Without declared columns, the header comes from the labels of the first row's
            // visible fields.
            card.rows.firstOrNull()?.let { assistantFactTableVisibleFields(card, it).map(Pair<String, String>::first) }.orEmpty()
        }
        // maxFacts is the larger of the header width and the widest row after unit cells are
        // removed.
        val maxFacts = maxOf(headerColumns.size, card.rows.maxOfOrNull { assistantFactTableVisibleFields(card, it).size } ?: 0)
        // Rows are stacked when the width is under 420dp, the font scale is 1.3 or more, or any
        // row has more than two fields. So the side-by-side table is used only for rows of one or
        // two fields.
        val useRows = maxWidth < 420.dp || LocalDensity.current.fontScale >= 1.3f || maxFacts > 2
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The header row is drawn only in table mode, and only when there are header labels.
            if (!useRows && headerColumns.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    headerColumns.forEach { Text(it, Modifier.weight(1f), color = textMuted, fontSize = 12.displaySp) }
                }
            }
            card.rows.forEach { row ->
                val fields = assistantFactTableVisibleFields(card, row)
                // Screen readers get each row as one description made of its label and value
                // pairs.
                val accessibilityLabel = fields.joinToString(", ") { "${it.first}: ${it.second}" }
                if (useRows) {
                    Column(Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel }) {
                        fields.forEach { (label, value) ->
                            Text(label, color = textMuted, fontSize = 12.displaySp)
                            Text(value, Modifier.padding(bottom = 5.dp), fontWeight = FontWeight.SemiBold)
                        }
                    }
                } else {
                    Row(Modifier.fillMaxWidth().semantics { contentDescription = accessibilityLabel }, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // In table mode the cells omit their labels, because the header row names
                        // them.
                        fields.forEach { (_, value) -> Text(value, Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Pairs labels with a row's cells. With declared columns it applies the same unit-column filter as
 * AssistantFactTable. Without them it reads cells 1 to 3 under fixed labels and cell 4 as a unit,
 * and keeps a field only when the unit is blank or the value contains it, ignoring case.
 */
private fun visibleFields(card: AssistantCard, row: List<String>): List<Pair<String, String>> {
    val unitHeaders = setOf("단위", "unit", "Unit")
    if (card.columns.isNotEmpty()) {
        return card.columns.mapIndexedNotNull { index, header ->
            val isUnitColumn = card.rows.any { existingRow -> existingRow.getOrNull(index) == "KRW" } && header in unitHeaders
            if (isUnitColumn) null else header to (row.getOrNull(index).orEmpty())
        }
    }
    val unit = row.getOrNull(4).orEmpty()
    return listOf(
        "이자소득" to row.getOrNull(1).orEmpty(),
        "원천징수" to row.getOrNull(2).orEmpty(),
        "결과" to row.getOrNull(3).orEmpty(),
    ).mapNotNull { (label, value) ->
        if (unit.isBlank() || value.contains(unit, ignoreCase = true)) label to value else null
    }
}

private fun assistantFactTableDisplayValue(
    card: AssistantCard,
    index: Int,
    value: String,
    row: List<String>,
): String {
    // Only the second cell is formatted as money, and only when the card's unit or the row's third
    // cell is KRW. Example: in ["매출", "1500000", "KRW"] the second cell goes through won, while a
    // non-canonical "1,500,000" shows the placeholder.
    return if (index == 1 && (card.unit == "KRW" || row.getOrNull(2) == "KRW")) {
        assistantKrw(value)
    } else {
        value
    }
}

private fun assistantFactTableFieldLabel(
    card: AssistantCard,
    index: Int,
    row: List<String>,
): String {
    // A declared column header wins. Otherwise three-cell rows get item, value and unit labels,
    // and any other shape is numbered from 1.
    return card.columns.getOrNull(index) ?: when {
        row.size == 3 && index == 0 -> "항목"
        row.size == 3 && index == 1 -> "값"
        row.size == 3 && index == 2 -> "단위"
        else -> "값 ${index + 1}"
    }
}

private fun assistantFactTableVisibleFields(
    card: AssistantCard,
    row: List<String>,
): List<Pair<String, String>> {
    // A unit cell is dropped only when it reads KRW and has a unit label, so other units stay
    // visible. Example: the header-less row ["매출", "1500000", "KRW"] keeps two fields, the item
    // and the formatted value.
    return row.mapIndexed { index, value ->
        assistantFactTableFieldLabel(card, index, row) to
            assistantFactTableDisplayValue(card, index, value, row)
    }.filterNot { (label, value) -> value == "KRW" && label in setOf("단위", "unit", "Unit") }
}

/**
 * Names the answer source in the line under each reply. An unknown provider gets a "needs
 * checking" label.
 */
private fun assistantProviderLabel(provider: String): String = when (provider) {
    "TALKDOCU" -> "톡도큐 문서 답변"
    "DETERMINISTIC" -> "장부 조회"
    else -> "답변 출처 확인 필요"
}

/**
 * Formats canonical integers through won; anything else shows a placeholder instead of the raw
 * text.
 */
private fun assistantKrw(
    value: String,
): String = assistantMoneyValue(value)?.let(::won) ?: "금액 확인 필요"

/**
 * Phase text for the streaming bubble. "preparing", which is set when a request starts, and any
 * unknown phase both get the default line.
 */
private fun assistantStreamPhaseLabel(phase: String): String = when (phase) {
    "searching" -> "연결 문서에서 근거를 찾고 있습니다…"
    "answering" -> "답변을 작성하고 있습니다…"
    else -> "답변을 준비하고 있습니다…"
}

@Composable
@Suppress("FunctionName")
fun AssistantBubble(
    user: Boolean,
    text: String,
    error: Boolean = false,
) {
    // Passes the arguments unchanged to AssistantChatMessageBubble.
    AssistantChatMessageBubble(user = user, text = text, error = error)
}

/**
 * Assistant bubble for markdown answers: aligned to the start, with a small bottom-left corner and
 * capped at 936dp wide. Footer content sits inside the bubble below the text.
 */
@Composable
private fun AssistantMarkdownBubble(
    markdown: String,
    sources: List<AssistantSource>,
    onOpenUrl: (String) -> Unit,
    onOpenCitations: (List<Int>) -> Unit,
    footer: @Composable ColumnScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 936.dp),
            shape = RoundedCornerShape(
                topStart = 22.dp,
                topEnd = 22.dp,
                bottomEnd = 22.dp,
                bottomStart = 6.dp,
            ),
            color = Color.White,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, Color(0xFFDCDBD5)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "도우미",
                    color = textMuted,
                    style = figmaText(18, 26),
                )
                // ProvideTextStyle sets the base style that AssistantMarkdown's text uses unless
                // it sets its own.
                ProvideTextStyle(figmaText(24, 36)) {
                    AssistantMarkdown(
                        markdown = markdown,
                        modifier = Modifier.fillMaxWidth(),
                        onOpenUrl = onOpenUrl,
                        sources = sources,
                        onOpenCitations = onOpenCitations,
                    )
                }
                footer()
            }
        }
    }
}

// Maps a page hint from the assistant to a navigation page, or null when unknown.
private fun suggestedPage(value: String): Page? = when(value) {
    "VAT_PREVIEW" -> Page.VAT
    "RECEIVABLES" -> Page.CREDIT
    "RECENT_TRANSACTIONS" -> Page.HOME
    "TAX_SNAPSHOTS", "FORM" -> Page.FORM
    "SALES" -> Page.SALES
    "EXPENSES" -> Page.EXPENSES
    "INCOME" -> Page.INCOME
    "VAT" -> Page.VAT
    "HOME" -> Page.HOME
    "TOOLS" -> Page.TOOLS
    "CREDIT" -> Page.CREDIT
    "SETTINGS" -> Page.SETTINGS
    else -> null
}

/** One reply of the chat: the question as asked and the reply it got. */
data class AssistantTurn(val question: String, val reply: AssistantReply)

/**
 * A receivable-balance reply read from its facts: the total, how many customers owe, and the
 * largest one's label (with how many others) and amount, null when nothing is owed.
 */
data class AssistantReceivableSummary(
    val total: Long,
    val customerCount: Int,
    val largestCustomerSummary: String?,
    val largestAmount: Long?,
)

/** The clarification the reply asks, with its choices as buttons that send the choice. */
@Composable
private fun AssistantClarificationPanel(
    modifier: Modifier,
    question: String?,
    clarification: AssistantClarification?,
    onSelect: (String) -> Unit,
) = Column(modifier) {
    /**
     * A null clarification gives no options; the content then draws only the prompt, if there is
     * one.
     */
    AssistantClarificationContent(question, clarification?.options.orEmpty(), onSelect)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssistantClarificationContent(
    prompt: String?,
    options: List<String>,
    onClarification: (String) -> Unit,
) {
    // Nothing to ask: skip the divider as well.
    if (prompt == null && options.isEmpty()) return

    // The divider separates the clarification from the answer above it.
    HorizontalDivider(
        color = outlineGray,
        modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 10.dp),
    )
    prompt?.let { text ->
        Text(
            text = text,
            color = textStrong,
            style = figmaText(22, 32, FontWeight.Medium),
        )
    }
    if (options.isNotEmpty()) {
        // Top padding is added only when a prompt sits above the buttons.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (prompt != null) 8.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Repeated option texts produce a single button, and a tap sends the option text
            // unchanged.
            options.distinct().forEach { option ->
                OutlinedButton(
                    onClick = { onClarification(option) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text(option)
                }
            }
        }
    }
}

/**
 * Chat screen for the assistant. submit sends a question, streams the reply into the streaming
 * states and then appends a turn. Chats are created, listed and opened through DaybookApi, and
 * history work is checked against historyController tokens. With a shared session, the active
 * chat, turns, pending clarification and in-flight flag are mirrored into it, and the screen
 * reloads when another screen moves its revision. Receipt and business-registration documents go
 * through the ReceiptChatController and are merged with the turns into one time-ordered timeline.
 */
@Composable
internal fun AssistantScreen(
    api: DaybookApi,
    navigate: (Page) -> Unit,
    onAuthenticationRequired: (String) -> Unit,
    sharedSession: AssistantSharedSessionState? = null,
    presentationMode: AssistantPresentationMode = AssistantPresentationMode.CHAT,
    active: Boolean = true,
    onVoiceRequested: (() -> Unit)? = null,
    receiptChat: ReceiptChatController? = null,
) {
    // Shown as tappable questions only while the chat is empty.
    val suggestions = listOf("오늘 얼마 벌었어", "이번 달 쓴 돈", "부가세 얼마 내야 해", "증빙 없는 지출")
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val speakingTurn = remember { mutableStateOf<String?>(null) }
    val speechError = remember { mutableStateOf<String?>(null) }
    // One speech object per context. Its callback reports the key of the turn being spoken, or
    // null, together with an error text.
    val speech = remember(context) {
        ChatAnswerSpeech(context) { speaking, error ->
            speakingTurn.value = speaking
            speechError.value = error
        }
    }
    // Speech stops when the lifecycle owner reaches ON_STOP, so no answer is read aloud while the
    // screen is stopped.
    DisposableEffect(speech, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) speech.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Undoes the effect's setup when it leaves composition: the observer is detached and the
        // answer speech closed.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            speech.stop()
            speech.close()
        }
    }
    // Becoming inactive stops speech but does not release it.
    LaunchedEffect(active) {
        if (!active) speech.stop()
    }
    // The typed question is kept per receipt photo scope.
    val input = rememberSaveable(receiptChat?.photoScope) { mutableStateOf("") }
    // turns holds the loaded chat's questions and replies in display order.
    val turns = remember { mutableStateOf(emptyList<AssistantTurn>()) }
    val status = remember { mutableStateOf<AssistantStatus?>(null) }
    val configurationVersion = remember { mutableStateOf<Int?>(null) }
    // statusLoading starts as true because refreshStatus runs on first composition.
    val statusLoading = remember { mutableStateOf(true) }
    val statusError = remember { mutableStateOf<String?>(null) }
    // Starts at -1 so that it differs from a shared revision of zero, and the refresh effect opens
    // an existing shared chat on first composition.
    val observedSharedRevision = remember { mutableIntStateOf(-1) }
    // pending is the request in flight. failed keeps the last request that may be resent
    // unchanged.
    val pending = remember { mutableStateOf<AssistantQueryRequest?>(null) }
    val failed = remember { mutableStateOf<AssistantQueryRequest?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // The jobs are kept so that sign-out handling, cancellation and disposal can cancel them.
    val requestJob = remember { mutableStateOf<Job?>(null) }
    val historyJob = remember { mutableStateOf<Job?>(null) }
    val historyController = remember { AssistantChatController() }
    // Raised by each submit and each cancel. Stream events and completions from an older number
    // are ignored.
    val requestSerial = remember { mutableStateOf(0) }
    val streamingAnswer = remember { mutableStateOf("") }
    val streamingSources = remember { mutableStateOf(emptyList<AssistantSource>()) }
    val streamingPhase = remember { mutableStateOf<String?>(null) }
    val streamingCitedSources = remember { mutableStateOf<List<AssistantSource>?>(null) }
    // True while the list should keep scrolling to new content. A drag that leaves the list short
    // of its end turns it off.
    val followLatest = remember { mutableStateOf(true) }
    val activeChat = remember { mutableStateOf(sharedSession?.activeChat) }
    // Cursor for loading earlier turns of the open chat; null means there are none left to load.
    val olderTurnsCursor = remember { mutableStateOf<String?>(null) }
    val historyOpen = remember { mutableStateOf(false) }
    val historyLoading = remember { mutableStateOf(false) }
    val historyError = remember { mutableStateOf<String?>(null) }
    val chatRows = remember { mutableStateOf(emptyList<AssistantChatSummary>()) }
    // Cursor for the next page of the chat list.
    val chatCursor = remember { mutableStateOf<String?>(null) }
    val creatingChat = remember { mutableStateOf(false) }
    val creationFailed = remember { mutableStateOf(false) }
    // draftChatId stays set after a failed chat creation, so the retry reuses the same client chat
    // id.
    val draftChatId = remember { mutableStateOf<String?>(null) }
    val draftQuestion = remember { mutableStateOf<String?>(null) }
    val chatState = rememberLazyListState()
    val userDragging = chatState.interactionSource.collectIsDraggedAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val consentQuestion = remember { mutableStateOf<String?>(null) }
    val consentKind = remember { mutableStateOf<ChatDocumentKind?>(null) }
    val confirmQuestion = remember { mutableStateOf<String?>(null) }
    // Consent is stored per consent scope. With a business controller the key gets a suffix, so
    // consent stored under the plain key does not count for it.
    val consentKey = receiptChat?.let { it.consentScope + (if (it.business != null) ":documents-v2" else "") }
    val receiptPicker = rememberReceiptChatPicker(receiptChat, activeChat.value?.id)
    // Any of the receipt controller's three busy flags blocks sending and chat changes.
    val receiptBusy = receiptChat?.dispatching == true || receiptChat?.busy == true || receiptChat?.business?.busy == true
    // The last history operation, which the history dialog's retry runs again.
    val historyRetry = remember { mutableStateOf<(() -> Unit)?>(null) }
    val proposedAction = remember { mutableStateOf<AssistantProposedAction?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // Private preferences file holding the consent flags, keyed by consentKey.
    val preferences = remember(context) { context.getSharedPreferences("receipt-chat-consent", Context.MODE_PRIVATE) }

    // Sets the local active chat and mirrors it into the shared session when there is one.
    fun selectActiveChat(summary: AssistantChatSummary?) {
        activeChat.value = summary
        sharedSession?.activeChat = summary
    }

    // Keeps the newest configuration version; an active chat from another version drops the shared transient state.
    fun acceptConfigurationVersion(version: Int) {
        // newestAssistantConfigurationVersion combines the stored version and the new one into the
        // version that is kept.
        configurationVersion.value = newestAssistantConfigurationVersion(configurationVersion.value, version)
        if (activeChat.value != null) {
            val summary = activeChat.value
            // On a mismatch the chat stays readable, but the shared session's transient state is
            // cleared.
            if (summary?.configurationVersion != configurationVersion.value) {
                sharedSession?.clearTransient()
            }
        }
    }

    // Resets the conversation when the error means the user has to sign in again; returns whether it did.
    fun clearForAuthentication(error: Throwable): Boolean {
        val apiError = error as? ApiException
        // Sign-in is required after either session exception, or after an ApiException whose
        // status and code UserSessionRetryPolicy marks for clearing.
        val shouldClear = error is UserAuthenticationRequired || error is UserSessionRejected ||
            (apiError != null && UserSessionRetryPolicy.shouldClear(apiError.status, apiError.code))
        if (shouldClear) {
            // The jobs are cancelled first, so their results cannot refill the state cleared here.
            requestJob.value?.cancel()
            historyJob.value?.cancel()
            turns.value = emptyList()
            chatRows.value = emptyList()
            selectActiveChat(null)
            sharedSession?.pendingClarificationQuestion = null
            sharedSession?.pendingClarificationField = null
            sharedSession?.pendingClarificationChatId = null
            sharedSession?.pendingClarificationRequestId = null
            sharedSession?.requestInFlight = false
            pending.value = null
            failed.value = null
            historyOpen.value = false
            onAuthenticationRequired("로그인 상태가 바뀌었습니다. 다시 로그인해 주세요.")
        }
        return shouldClear
    }

    // Each call launches its own check, and whichever finishes last writes the status.
    fun refreshStatus() {
        scope.launch {
            statusLoading.value = true
            statusError.value = null
            try {
                val result = api.assistantStatus()
                status.value = result
                // The returned version goes through acceptConfigurationVersion, which may clear
                // the shared transient state.
                acceptConfigurationVersion(result.configurationVersion)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // An authentication failure resets the chat instead of showing the status error.
                if (!clearForAuthentication(e)
                ) {
                    statusError.value = "도우미 연결 상태를 확인하지 못했습니다. 기본 질문은 인터넷 연결 후 다시 시도해 주세요."
                }
            } finally {
                statusLoading.value = false
            }
        }
    }

    // Sends a question, streams the answer into the streaming states, records the reply or the
    // failure, and clears the in-flight state afterwards if this attempt is still the current one.
    fun submit(request: AssistantQueryRequest) {
        // One question at a time, across this screen and any other screen that shares the session.
        if (pending.value != null || sharedSession?.requestInFlight == true) return
        // generation identifies this attempt. cancelPending and later submits raise requestSerial,
        // after which this attempt's callbacks stop applying.
        val generation = requestSerial.value + 1
        requestSerial.value = generation
        pending.value = request
        sharedSession?.requestInFlight = true
        failed.value = null
        message.value = null
        streamingAnswer.value = ""
        streamingSources.value = emptyList()
        streamingCitedSources.value = null
        streamingPhase.value = "preparing"
        // A new question makes the list follow the newest content again.
        followLatest.value = true
        requestJob.value = scope.launch {
            try {
                val result = api.assistantQueryStream(request) { event ->
                    // Events from a superseded attempt or a request that is no longer pending are ignored.
                    if (requestSerial.value != generation || pending.value?.requestId != request.requestId) return@assistantQueryStream
                    when (event) {
                        is AssistantStreamEvent.Status -> streamingPhase.value = event.phase
                        is AssistantStreamEvent.Sources -> streamingSources.value = event.sources
                        is AssistantStreamEvent.Delta -> streamingAnswer.value = streamingAnswer.value + event.text
                    }
                }
                // A stream that finished after being superseded or cancelled is discarded.
                if (requestSerial.value != generation) return@launch
                val currentPending = pending.value
                // The reply is also dropped when the user switched to another chat while it was
                // streaming.
                if (currentPending?.requestId != request.requestId || request.chatId != null && request.chatId != activeChat.value?.id) return@launch
                val storedQuestion = AssistantClarificationPolicy.displayText(request.question)
                turns.value = turns.value + AssistantTurn(storedQuestion, result)
                // The input box is cleared only if it still holds the question, so text typed
                // during streaming is kept.
                if (input.value.trim() == storedQuestion) {
                    input.value = ""
                }
                sharedSession?.recordConversationTurn(storedQuestion, result)
                sharedSession?.setLatestReply(result)
                // The original question is kept as the pending clarification only when the reply
                // asks for one; the field, chat and request id are recorded with it.
                sharedSession?.pendingClarificationQuestion = request.question.takeIf { result.clarification != null }
                sharedSession?.pendingClarificationField = result.clarification?.field
                sharedSession?.pendingClarificationChatId = result.chatId
                sharedSession?.pendingClarificationRequestId = result.requestId
                // Bumping the shared revision tells other screens the chat changed. Recording the
                // same revision here stops this screen's refresh effect from reloading the chat
                // for its own turn.
                sharedSession?.chatRevision = (sharedSession?.chatRevision ?: 0) + 1
                observedSharedRevision.intValue = sharedSession?.chatRevision ?: observedSharedRevision.intValue
                result.configurationVersion?.let { acceptConfigurationVersion(it) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                // An authentication failure has already cleared everything, so nothing more is
                // set.
                if (clearForAuthentication(cause)
                ) return@launch
                if (requestSerial.value != generation || pending.value?.requestId != request.requestId) return@launch
                streamingCitedSources.value = null
                // A 409 with this code means the connected room's settings changed. The turns of
                // an unsaved chat are dropped, no retry is offered, and the status is fetched
                // again.
                if (cause is ApiException && cause.status == 409 && cause.code == "ASSISTANT_CONFIGURATION_CHANGED") {
                    if (activeChat.value == null) turns.value = emptyList()
                    failed.value = null
                    message.value = "관리자가 연결한 톡도큐 방 설정이 바뀌었습니다. 현재 대화는 읽을 수 있지만 이어 질문하려면 새 대화를 시작해 주세요."
                    refreshStatus()
                } else {
                    // The question is put back into an empty box so it can be edited and resent.
                    if (input.value.isBlank()) input.value = AssistantClarificationPolicy.displayText(request.question)
                    // failed keeps the request only when AssistantRetryPolicy allows resending it
                    // under the same request id.
                    failed.value = request.takeIf { AssistantRetryPolicy.sameRequestRetryAllowed((cause as? ApiException)?.code) }
                    message.value = taxError(cause)
                }
            } finally {
                // Cleanup applies only to the current attempt, so a superseded attempt never
                // clears the pending state of the one that replaced it.
                if (requestSerial.value == generation && pending.value?.requestId == request.requestId) {
                    pending.value = null
                    requestJob.value = null
                    streamingPhase.value = null
                    sharedSession?.requestInFlight = false
                }
            }
        }
    }

    // Stops the request being waited on and offers the same request for retry.
    fun cancelPending() {
        val request = pending.value ?: return
        // Raising the serial first makes the cancelled job's events, catch and finally skip their
        // updates.
        requestSerial.value += 1
        requestJob.value?.cancel()
        pending.value = null
        requestJob.value = null
        sharedSession?.requestInFlight = false
        streamingPhase.value = null
        streamingCitedSources.value = null
        // The cancelled request becomes the retryable one, so the retry button resends it with the
        // same request id.
        failed.value = request
        message.value = "질문 전송을 중단했습니다. 입력은 유지되며 같은 요청으로 다시 시도할 수 있습니다."
    }

    // Loads the chat list: either replacing it, or with append adding the next page to it.
    fun loadChats(append: Boolean = false) {
        // While any history operation is running, new ones are ignored.
        if (historyLoading.value) return
        // A new token supersedes any earlier chat open, list load or chat creation.
        val generation = historyController.beginSelection()
        historyLoading.value = true
        historyError.value = null
        historyRetry.value = { loadChats(append) }
        historyJob.value = scope.launch {
            try {
                // The cursor is only sent when appending the next page.
                val cursorForPage = chatCursor.value.takeIf { append }
                val response = api.assistantChats(cursorForPage)
                // A page that arrives for a superseded selection is ignored.
                if (historyController.accepts(generation)) {
                    // Example: with rows A and B shown and a page of B and C, the list becomes A,
                    // B, C, keeping the copy of B that was already shown.
                    val nextItems = if (append) chatRows.value + response.chats else response.chats
                    // Keep the first occurrence of each chat when pages overlap.
                    val deduplicated = nextItems.distinctBy(AssistantChatSummary::id)
                    chatRows.value = deduplicated
                    chatCursor.value = response.nextCursor
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (!clearForAuthentication(error)
                ) {
                    if (historyController.accepts(generation)) {
                        // Only the current selection reports its failure in the dialog.
                        historyError.value = "대화 기록을 불러오지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
                    }
                }
            } finally {
                if (historyController.accepts(generation)) {
                    historyLoading.value = false
                }
            }
        }
    }

    // Opens a saved assistant chat: loads its turns into the screen state, reports a failed load,
    // and registers the same call as the history retry action.
    fun assistantScreenOpenChat(summary: AssistantChatSummary, visibleOnSuccess: Boolean = true, observedChatRevision: Int? = null) {
        // Switching chats is refused while a question, document step, chat creation or shared
        // stream is active. Only the shared-stream case gets an explanation.
        if (!AssistantChatRefreshPolicy.canChangeChat(
                pending = pending.value != null ||
                    receiptBusy,
                creating = creatingChat.value,
                activeRequestInFlight = sharedSession?.requestInFlight == true,
            )
        ) {
            if (sharedSession?.requestInFlight == true) {
                message.value = "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요."
            }
            return
        }
        if (historyLoading.value) return
        val generation = historyController.beginSelection()
        // The previous history job is cancelled as well, although its token is already stale.
        historyJob.value?.cancel()
        historyLoading.value = true
        historyError.value = null
        historyRetry.value = {
            assistantScreenOpenChat(summary, visibleOnSuccess, observedChatRevision)
        }
        historyJob.value = scope.launch {
            try {
                val detail = api.assistantChat(summary.id)
                if (!historyController.accepts(generation)) {
                    return@launch
                }
                // Without a shared session, the locally observed revision stands in for the
                // response revision.
                val responseChatRevision = sharedSession?.chatRevision ?: observedSharedRevision.intValue
                // If the caller passed the revision it saw and the shared revision has moved on
                // since, the loaded chat is stale and is discarded.
                if (AssistantChatRefreshPolicy.responseWasSuperseded(
                        observedChatRevision,
                        responseChatRevision,
                    )
                ) {
                    return@launch
                }
                turns.value = detail.turns.map { turn ->
                    AssistantTurn(AssistantClarificationPolicy.displayText(turn.question), turn.reply)
                }
                selectActiveChat(detail.chat)
                val loadedLatestTurn = detail.turns.lastOrNull()
                // The shared transient state is cleared before the conversation is replaced, so
                // nothing from the previous chat stays attached to the new one.
                sharedSession?.clearTransient()
                sharedSession?.replaceConversation(detail.chat.id, detail.turns)
                // The voice transcript shows the last question of the loaded chat, or empty text
                // when the chat has no turns.
                sharedSession?.voiceTranscript = loadedLatestTurn?.question
                    ?.let(AssistantClarificationPolicy::displayText)
                    ?: ""
                // A chat whose last reply asked for clarification goes back to waiting for that
                // answer.
                if (loadedLatestTurn?.reply?.clarification != null) {
                    sharedSession?.pendingClarificationQuestion = loadedLatestTurn.question
                    sharedSession?.pendingClarificationField = loadedLatestTurn.reply.clarification.field
                    sharedSession?.pendingClarificationChatId = detail.chat.id
                    sharedSession?.pendingClarificationRequestId = loadedLatestTurn.requestId
                }
                loadedLatestTurn?.reply?.let { loadedReply ->
                    sharedSession?.setLatestReply(loadedReply)
                }
                // Recording the revision this load answered keeps the refresh effect from opening
                // the same chat again.
                observedSharedRevision.intValue = observedChatRevision ?: responseChatRevision
                olderTurnsCursor.value = detail.nextCursor
                failed.value = null
                creationFailed.value = false
                draftChatId.value = null
                draftQuestion.value = null
                historyOpen.value = false
                val appliedVersion = configurationVersion.value
                // A chat made under another configuration version opens read-only, with a note.
                message.value = if (appliedVersion != null && detail.chat.configurationVersion != appliedVersion) {
                        "이전 설정의 대화입니다. 읽을 수 있지만 이어 질문하려면 새 대화를 시작해 주세요."
                    } else {
                        null
                    }
            } catch (thrown: CancellationException) {
                throw thrown
            } catch (thrown: Throwable) {
                if (!clearForAuthentication(thrown)
                ) {
                    if (historyController.accepts(generation)) {
                        historyError.value = "대화를 열지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
                        // On failure the observed revision catches up with the shared one. Unless
                        // the chat ids differ, the refresh effect then does not retry the same
                        // revision.
                        observedSharedRevision.intValue = maxOf(
                                observedSharedRevision.intValue,
                                sharedSession?.chatRevision ?: observedSharedRevision.intValue,
                            )
                    }
                }
            } finally {
                if (historyController.accepts(generation)) {
                    historyLoading.value = false
                }
            }
        }
    }

    // Loads the earlier turns of the open assistant chat and updates the shared
    // session with them.
    fun loadOlderTurns() {
        // Needs an open chat and a cursor, and returns while another history operation is running.
        val chat = activeChat.value ?: return
        val cursor = olderTurnsCursor.value ?: return
        if (historyLoading.value) return
        val token = historyController.beginSelection()
        historyLoading.value = true
        historyRetry.value = {
            loadOlderTurns()
        }
        historyJob.value = scope.launch {
            try {
                val older = api.assistantChat(
                        chat.id,
                        cursor,
                    )
                // Results of a superseded selection are dropped.
                if (historyController.accepts(token)) {
                    // The turns are applied only if the same chat is still open when they arrive.
                    if (activeChat.value?.id == chat.id) {
                        // Older turns go in front of the ones already shown.
                        turns.value = older.turns.map {
                            AssistantTurn(
                                AssistantClarificationPolicy.displayText(it.question),
                                it.reply,
                            )
                        } + turns.value
                        // Duplicates by request id keep the first occurrence, which is the newly
                        // loaded copy because it comes first.
                        sharedSession?.replaceConversation(
                            chat.id,
                            (older.turns + sharedSession.conversationTurns).distinctBy { it.requestId },
                        )
                        olderTurnsCursor.value = older.nextCursor
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (!clearForAuthentication(error)) {
                    if (historyController.accepts(token)) {
                        // A failure here shows as the chat message, not in the history dialog.
                        message.value = "이전 답변을 더 불러오지 못했습니다. 다시 시도해 주세요."
                    }
                }
            } finally {
                if (historyController.accepts(token)) {
                    historyLoading.value = false
                }
            }
        }
    }

    // Send-text handler of the tax assistant screen. It keeps the question text, merges it with a
    // pending clarification, and either sends it in the active chat or creates a new chat first.
    fun sendText(text: String = input.value) {
        // A passed text is copied into the box first, so that text is what gets cleaned and sent.
        if (text != input.value) input.value = text
        // The box is rewritten with AppChatPrivacy.safeQuestion's result before anything is
        // checked or sent.
        input.value = AppChatPrivacy.safeQuestion(input.value)
        val trimmed = input.value.trim()
        // Empty text, a pending question or a chat still being created each stop the send.
        if (trimmed.isEmpty() || pending.value != null || creatingChat.value) return
        if (!AssistantModeSessionPolicy.canStartRequest(sharedSession?.requestInFlight == true)) return
        val pendingQuestion = sharedSession?.pendingClarificationQuestion
        // The pending clarification question is merged with the new text only when
        // mayMergeClarification allows it for the open chat and the chat that asked.
        val merged = AssistantClarificationPolicy.merge(
            pendingQuestion.takeIf {
                AssistantModeSessionPolicy.mayMergeClarification(
                    activeChat.value?.id,
                    sharedSession?.pendingClarificationChatId,
                )
            },
            sharedSession?.pendingClarificationField,
            trimmed,
        )
        // Nothing is sent until the status has supplied a configuration version.
        val configuredVersion = configurationVersion.value
            ?: run {
                message.value = "도우미 설정을 확인한 뒤 다시 시도해 주세요."
                return
            }
        val existing = activeChat.value
        if (existing != null) {
            // An open chat from another configuration version cannot take new questions.
            if (existing.configurationVersion != configuredVersion) {
                sharedSession?.clearTransient()
                message.value = "이전 설정의 대화에는 이어 질문할 수 없습니다. 새 대화를 시작해 주세요."
                return
            }
            // Questions in an existing chat go straight to submit with an empty history.
            submit(AssistantQueryRequest(
                    question = merged,
                    history = emptyList(),
                    configurationVersion = configuredVersion,
                    chatId = existing.id,
                    presentationMode = presentationMode,
                ))
            return
        }

        // Example: the first attempt generates an id and keeps it. If creation fails, the next
        // send creates the chat with that same id.
        val chatId = draftChatId.value ?: UUID.randomUUID().toString().also { draftChatId.value = it }
        draftQuestion.value = merged
        creatingChat.value = true
        creationFailed.value = false
        // Opening or starting another chat while creation runs invalidates this token, and the
        // created chat is then not selected.
        val selectionGeneration = historyController.beginSelection()
        scope.launch {
            try {
                val created = api.createAssistantChat(chatId, configuredVersion)
                if (historyController.accepts(selectionGeneration)) {
                    selectActiveChat(created)
                    sharedSession?.clearTransient()
                    draftChatId.value = null
                    draftQuestion.value = null
                    submit(AssistantQueryRequest(
                            question = merged,
                            history = emptyList(),
                            configurationVersion = configuredVersion,
                            chatId = created.id,
                            presentationMode = presentationMode,
                        ))
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Throwable) {
                val cleared = clearForAuthentication(error)
                if (!cleared && historyController.accepts(selectionGeneration)) {
                    message.value = "새 대화를 만들지 못했습니다. 입력은 그대로 두었으니 다시 시도해 주세요."
                    creationFailed.value = true
                }
            } finally {
                if (historyController.accepts(selectionGeneration)) {
                    creatingChat.value = false
                }
            }
        }
    }

    // Runs a receipt or business-registration step through the controller while no question, history
    // load or other step is running; the shared in-flight flag is held for the step's duration.
    fun receiptAction(action: suspend () -> Unit) {
        // Without a receipt controller there is nothing to run.
        val controller = receiptChat ?: return
        if (receiptBusy || pending.value != null || historyLoading.value || sharedSession?.requestInFlight == true) return
        // The shared flag is taken before launching, so this screen and the others stop sending.
        sharedSession?.requestInFlight = true
        controller.launchAction {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                if (!clearForAuthentication(error)) controller.reportError(taxCalculationErrorMessage(error))
            } finally {
                // The flag is released only if no question is pending. Example: when a follow-up
                // step falls back to sendText, the flag is released, submit takes it again, and
                // this finally sees the pending question and leaves it set.
                if (pending.value == null) sharedSession?.requestInFlight = false
            }
        } ?: run { sharedSession?.requestInFlight = false }
    }

    // Sends to the document flow when a photo is selected or a review is active, and to sendText
    // otherwise. Before sending a document it may first ask which kind it is, or ask for consent.
    fun assistantScreenSend(text: String = input.value, skipReceiptConsentCheck: Boolean = false, preferredDocumentKind: ChatDocumentKind? = null) {
        if (receiptBusy || pending.value != null) return
        if (creatingChat.value || historyLoading.value) return

        if (receiptChat != null &&
            (receiptChat.selected != null || receiptChat.hasActiveReview)
        ) {
            val selectedReceipt = receiptChat.selected
            // A document needs a known configuration version to create a chat, so the status is
            // fetched again and the user is asked to retry.
            if (selectedReceipt != null &&
                configurationVersion.value == null
            ) {
                message.value = "도우미 연결 상태를 확인한 뒤 문서를 보낼 수 있어요."
                refreshStatus()
                return
            }

            // Without a selected photo, or without a business controller, the document is a
            // receipt. Otherwise the explicit kind, or failing that the classification of the
            // text, decides.
            val inferredKind = if (selectedReceipt == null || receiptChat.business == null) {
                ChatDocumentKind.RECEIPT
            } else {
                preferredDocumentKind ?: ChatDocumentIntentPolicy.classify(text)
            }
            // An ambiguous classification opens the receipt-or-registration dialog and keeps the
            // text for either choice.
            if (selectedReceipt != null && inferredKind == ChatDocumentKind.ASK) {
                confirmQuestion.value = text
                return
            }
            // The first document under a consent key asks for consent. The dialog's confirm sends
            // again with the check skipped.
            if (selectedReceipt != null && !skipReceiptConsentCheck &&
                !preferences.getBoolean(requireNotNull(consentKey), false)
            ) {
                consentQuestion.value = text
                consentKind.value = inferredKind
                return
            }

            receiptAction {
                if (receiptChat.selected == null) {
                    // 선택된 문서가 없으면 후속 문서로 처리하고, 처리되지 않으면 일반 질문으로 보낸다.
                    if (receiptChat.followUpDocument(text)) {
                        input.value = ""
                        message.value = null
                        followLatest.value = true
                    } else {
                        sharedSession?.requestInFlight = false
                        sendText(text)
                    }
                } else {
                    // 활성 대화가 없으면 새 대화를 만든 뒤 그 대화로 문서를 보낸다.
                    val targetChat = activeChat.value ?: run {
                        // A document sent with no open chat first creates a chat with a fresh id
                        // and selects it.
                        val clientChatId = UUID.randomUUID().toString()
                        val created = api.createAssistantChat(
                            clientChatId,
                            requireNotNull(configurationVersion.value),
                        )
                        selectActiveChat(created)
                        sharedSession?.clearTransient()
                        created
                    }
                    input.value = ""
                    message.value = null
                    followLatest.value = true
                    // Registration documents and receipts go to different controller calls, each
                    // with the trimmed text.
                    if (inferredKind == ChatDocumentKind.BUSINESS_REGISTRATION) {
                        receiptChat.sendBusinessRegistration(targetChat.id, text.trim())
                    } else {
                        receiptChat.sendPhoto(targetChat.id, text.trim())
                    }
                }
            }
            return
        }

        sendText(text)
    }

    // Clears the screen for a new chat, unless a question, document step, chat creation or shared
    // stream is running.
    fun beginNewChat() {
        val localBusy = pending.value != null
        val sharedStreaming = sharedSession?.requestInFlight == true
        if (!AssistantChatRefreshPolicy.canChangeChat(localBusy || receiptBusy, creatingChat.value, sharedStreaming)) {
            // 공유 세션이 답변을 받는 중일 때만 안내한다.
            if (sharedStreaming) {
                message.value = "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요."
            }
            return
        }
        // The new-chat bump invalidates every outstanding token, so loads and creations still
        // running are dropped when they finish.
        historyController.beginNewChat()
        historyJob.value?.cancel()
        historyLoading.value = false
        historyError.value = null
        historyRetry.value = null
        turns.value = emptyList()
        selectActiveChat(null)
        sharedSession?.clearTransient()
        olderTurnsCursor.value = null
        failed.value = null
        message.value = null
        streamingCitedSources.value = null
        draftChatId.value = null
        draftQuestion.value = null
        creationFailed.value = false
    }

    // Remembers the archive choice, closes the prompt and sends the question for archiving.
    fun confirmReceiptConsent(question: String) {
        // apply writes in the background, but the in-memory preferences already return true for
        // the next consent check.
        preferences.edit().putBoolean(requireNotNull(consentKey), true).apply()
        consentQuestion.value = null
        // Sends again with the consent check skipped and with the kind chosen before the dialog
        // opened.
        assistantScreenSend(question, true, consentKind.value)
    }

    fun sendAsBusinessRegistration(question: String) {
        confirmQuestion.value = null
        assistantScreenSend(question, preferredDocumentKind = ChatDocumentKind.BUSINESS_REGISTRATION)
    }

    fun sendAsReceipt(question: String) {
        confirmQuestion.value = null
        assistantScreenSend(question, preferredDocumentKind = ChatDocumentKind.RECEIPT)
    }

    // The asked question, the streamed answer (or the current phase while nothing has arrived yet)
    // and a button that resets the chat.
    @Composable
        fun LazyItemScope.assistantStreamItem(request: AssistantQueryRequest) {
        AssistantBubble(
            user = true,
            text = AssistantClarificationPolicy.displayText(request.question),
        )
        // Until the first text chunk arrives, the bubble shows the phase label instead of an empty
        // answer.
        if (streamingAnswer.value.isBlank()) {
            AssistantBubble(
                user = false,
                text = assistantStreamPhaseLabel(streamingPhase.value.orEmpty()),
            )
        } else {
            AssistantMarkdownBubble(
                streamingAnswer.value,
                streamingSources.value,
                { safe -> uriHandler.assistantLinkClick(safe) },
                { ids ->
                    val cited = streamingSources.value.filter { source -> source.citationId in ids }
                    // Tapping citations in the streaming text opens the sources dialog only when
                    // some cited source matches.
                    if (cited.isNotEmpty()) streamingCitedSources.value = cited
                },
            )
        }
        TextButton(
            onClick = {
                beginNewChat()
            },
        ) { Text("새 채팅") }
    }

    // A highlighted assistant reply with a button to resubmit the pending request and,
    // when a retry is available, a button that sends again without a new question.
    @Composable
        fun LazyItemScope.assistantQuickReplyItem(text: String) {
        AssistantBubble(
            user = false,
            text = text,
            error = true,
        )
        // The retry resubmits the stored request itself, with its original request id.
        failed.value?.let { request ->
            TextButton(
                onClick = {
                    submit(request)
                },
            ) { Text("다시 질문 준비") }
        }
        // After a failed chat creation, this resends the current input through the normal send
        // path, which reuses the draft chat id.
        if (creationFailed.value) {
            TextButton(
                onClick = {
                    assistantScreenSend()
                },
            ) { Text("직접 적용") }
        }
    }

    // Suggested questions; tapping one sends it as a new question.
    @Composable
        fun LazyItemScope.assistantQuickQuestionsItem(questions: List<String>, enabled: Boolean) {
        AssistantQuickQuestions(
            questions,
            enabled,
            { question ->
                assistantScreenSend(question)
            },
        )
    }

    // Looks up the latest state of a proposed action and updates the review note. Only PROPOSED and
    // REVIEWING count as still open. Any other status, including one this screen does not know, shows
    // the expired-or-cancelled message.
    fun confirmDraftAction(action: AssistantProposedAction) {
        scope.launch {
            // actionError holds the dialog note for both outcomes, not only for failures.
            runCatching { api.assistantAction(action.actionId) }
                .onSuccess { updated ->
                    actionError.value = if (updated.status in setOf("PROPOSED", "REVIEWING")) {
                        "세금 분류와 증빙을 선택한 뒤 터치로 저장할 수 있습니다. 현재 저장 연결은 준비 중입니다."
                    } else {
                        "초안이 만료되었거나 취소되었습니다. 다시 요청해 주세요."
                    }
                }.onFailure {
                    actionError.value = "최신 초안을 확인하지 못했습니다. 다시 요청해 주세요."
                }
        }
    }

    // Cancels a proposed action, then clears the action under review whatever the cancel's result.
    fun discardDraftAction(action: AssistantProposedAction) {
        scope.launch {
            // Any failure of the cancel call is ignored, and the dialog closes either way.
            runCatching { api.cancelAssistantAction(action) }
            proposedAction.value = null
        }
    }


    // Opens the document picker once when another screen asked for it in this chat.
    LaunchedEffect(sharedSession?.documentPickerRequest, pending.value, activeChat.value?.id, receiptBusy) {
        // The request must belong to the open chat, and no question or document step may be
        // running.
        if (sharedSession?.documentPickerRequest != null && pending.value == null && !receiptBusy &&
            activeChat.value?.id == sharedSession.documentPickerChatId
        ) {
            val request = requireNotNull(sharedSession.documentPickerRequest)
            // If the picker does not open, the request is kept, and the effect tries again when
            // one of its keys changes.
            if (!receiptPicker()) return@LaunchedEffect
            // The request is acknowledged before the shared fields are cleared.
            api.acknowledgeLocalChatUiRequest(request)
            sharedSession.documentPickerRequest = null
            sharedSession.documentPickerChatId = null
        }
    }
    // Collected as state so that a change to the pending photo restarts the import effect below.
    val pendingPhoto = receiptChat?.photoState?.pending?.collectAsState()?.value
    // Reloads the document records for the open chat and resumes any photo import whenever the
    // chat, or the pending photo's id or phase, changes. Failures become a controller error.
    LaunchedEffect(activeChat.value?.id, receiptChat, pendingPhoto?.id, pendingPhoto?.phase) {
        try {
            receiptChat?.load(activeChat.value?.id)
            receiptChat?.launchPhotoImport(activeChat.value?.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            receiptChat?.reportError("첨부 문서 대화를 불러오지 못했어요. 다시 대화를 열어 주세요.")
        }
    }
    // Leaving composition cancels any running question or history job.
    DisposableEffect(Unit) {
        onDispose {
            requestJob.value?.cancel()
            historyJob.value?.cancel()
        }
    }
    LaunchedEffect(Unit) {
        refreshStatus()
    }
    // When a drag ends, following resumes only if the list is already at its end.
    LaunchedEffect(userDragging.value) {
        followLatest.value = !userDragging.value && !chatState.canScrollForward
    }
    // Only records belonging to the open chat are shown.
    val receiptRecords = receiptChat?.records.orEmpty().filter { it.chatId == activeChat.value?.id }
    val businessRecords = receiptChat?.business?.records.orEmpty().filter { it.chatId == activeChat.value?.id }
    // Builds one list of turns, document messages and document action rows, ordered by time.
    // sortedBy is stable, so items with equal times keep the order they were added in.
    val timeline = buildList {
        turns.value.forEachIndexed { index, turn ->
            val at = runCatching { Instant.parse(turn.reply.dataAsOf).toEpochMilli() }.getOrDefault(index.toLong())
            // The prefixes keep the keys of turns, receipt items and business items from colliding
            // in the LazyColumn.
            add(AssistantTimelineItem("turn-${turn.reply.requestId ?: index}", at, turn, null, null, null))
        }
        receiptRecords.forEach { record ->
            record.messages.forEach { item ->
                add(AssistantTimelineItem("receipt-message-${item.id}", item.createdAt, null, record, item, null))
            }
            val last = record.messages.maxOfOrNull { it.createdAt } ?: record.createdAt
            // The actions row is placed one millisecond after the record's last message, or after
            // its creation time when it has no messages, so it sorts right after them.
            add(AssistantTimelineItem("receipt-actions-${record.id}", last + 1L, null, record, null, null))
        }
        businessRecords.forEach { record ->
            record.messages.forEach { item ->
                add(AssistantTimelineItem("business-message-${item.id}", item.createdAt, null, null, item, record))
            }
            val last = record.messages.maxOfOrNull { it.createdAt } ?: record.createdAt
            add(AssistantTimelineItem("business-actions-${record.id}", last + 1L, null, null, null, record))
        }
    }.sortedBy { it.at }
    // Runs again whenever the streamed text grows, the timeline changes size, the pending request
    // changes, or document work starts or stops.
    LaunchedEffect(streamingAnswer.value, timeline.size, pending.value?.requestId, receiptBusy) {
        // Waiting one frame lets the list lay out the new items before the scroll target is
        // computed.
        withFrameNanos { }
        if (followLatest.value && chatState.layoutInfo.totalItemsCount > 1) {
            // Scrolls to the item before the last with the largest possible offset, which the list
            // limits to how far it can scroll.
            chatState.animateScrollToItem(chatState.layoutInfo.totalItemsCount - 2, Int.MAX_VALUE)
        }
    }
    // Keeps this screen in step with the shared session whenever the shared chat, its revision or
    // this screen's busy states change.
    LaunchedEffect(
        sharedSession?.activeChat?.id,
        sharedSession?.chatRevision,
        pending.value?.requestId,
        historyLoading.value,
        creatingChat.value,
        receiptBusy,
        sharedSession?.requestInFlight,
    ) {
        val sharedChat = sharedSession?.activeChat
        val revision = sharedSession?.chatRevision ?: 0
        // While a document step runs, the shared chat is adopted without being loaded, and the
        // shown turns are cleared.
        if (receiptBusy && sharedChat != null) {
            if (activeChat.value?.id != sharedChat.id) {
                activeChat.value = sharedChat
                turns.value = emptyList()
            }
        } else if (AssistantChatRefreshPolicy.shouldRefresh(
                sharedChat?.id,
                activeChat.value?.id,
                revision,
                observedSharedRevision.intValue,
                historyLoading.value,
                creatingChat.value,
                pending.value != null,
            )
        ) {
            // Passing the current revision lets assistantScreenOpenChat discard the result if the
            // revision moves again during the load.
            assistantScreenOpenChat(requireNotNull(sharedChat), true, revision)
        }
    }
    Column(
        Modifier.fillMaxSize().background(AssistantChatBackground).padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Speech errors appear above the chat list.
        speechError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The same rule that the history and new-chat handlers apply.
        val canChangeChat = AssistantChatRefreshPolicy.canChangeChat(
            pending.value != null || receiptBusy,
            creatingChat.value,
            sharedSession?.requestInFlight == true,
        )
        // Sending needs a configuration version or a receipt controller, and no busy state
        // anywhere. It also needs a document in play, no open chat, or an open chat from the
        // current configuration version.
        val canSend = (configurationVersion.value != null || receiptChat != null) && !receiptBusy &&
            pending.value == null && !creatingChat.value && !historyLoading.value &&
            sharedSession?.requestInFlight != true &&
            (receiptChat?.hasActiveReview == true || receiptChat?.selected != null || activeChat.value == null ||
                activeChat.value?.configurationVersion == configurationVersion.value)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally),
            state = chatState,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The greeting heads an empty chat.
            if (timeline.isEmpty() && pending.value == null) {
                item { AssistantBubble(false, "무엇을 도와드릴까요? 장부 조회와 기록, 계산, 거래처, 설정 변경을 말로 요청해 주세요.") }
            }
            // The header item holds the history and new-chat buttons and the status line.
            item {
                AssistantChatHeader(
                    canChangeChat,
                    onHistory = {
                        historyOpen.value = true
                        loadChats()
                    },
                    onNewChat = { beginNewChat() },
                )
                // The status line's retry runs refreshStatus again.
                AssistantStatusLine(statusLoading.value, statusError.value, status.value) { refreshStatus() }
                if (!canChangeChat) {
                    Text(text = "답변을 받는 동안에는 대화를 바꿀 수 없습니다. 답변이 끝나면 다시 시도해 주세요.", color = textMuted, style = figmaText(18, 26))
                }
            }
            // Shown only while the open chat has earlier turns left to load.
            if (olderTurnsCursor.value != null) {
                item { TextButton(onClick = { loadOlderTurns() }, enabled = !historyLoading.value) { Text("이전 답변 더 보기") } }
            }
            items(timeline, key = { it.key }) { currentItem ->
                val turn = currentItem.turn
                if (turn != null) {
                    // The request id identifies the turn for speech; a reply without one falls
                    // back to its answer text.
                    val key = turn.reply.requestId ?: turn.reply.answer
                    AssistantBubble(user = true, text = turn.question)
                    // An app-tool clarification is only actionable on the latest reply.
                    val displayedReply = if (
                        turn.reply.clarification?.field == "app_tool" &&
                        timeline.lastOrNull()?.turn?.reply?.requestId != turn.reply.requestId
                    ) {
                        turn.reply.copy(
                            clarification = null,
                        )
                    } else {
                        turn.reply
                    }
                    AssistantAnswer(
                        answer = displayedReply,
                        navigate = navigate,
                        // Tapping an option chip submits that option text as a new question.
                        onClarification = { option -> assistantScreenSend(option) },
                        // Pressing a speaker speaks its turn, or stops the turn that is currently playing.
                        onListen = {
                            if (speakingTurn.value == key) {
                                speech.stop()
                            } else {
                                speech.speak(key, turn.reply.answer)
                            }
                        },
                        isSpeaking = speakingTurn.value == key,
                        onReview = { action ->
                            if (sharedSession != null) {
                                sharedSession.reviewRequestedAction = action
                            } else {
                                proposedAction.value = action
                                actionError.value = null
                            }
                        },
                    )
                }

                currentItem.receipt?.let { record ->
                    val controller = requireNotNull(receiptChat)
                    // A receipt item is either a message, with the document photo above the
                    // record's first message, or the record's actions row.
                    if (currentItem.receiptMessage != null) {
                        if (currentItem.receiptMessage.id == record.messages.firstOrNull()?.id) {
                            ReceiptChatRecordPhoto(controller, record.attachmentId)
                        }
                        AssistantBubble(
                            user = currentItem.receiptMessage.role == "user",
                            text = currentItem.receiptMessage.text,
                        )
                    } else {
                        ReceiptChatActions(
                            record = record,
                            controller = controller,
                            // The step goes to receiptAction unwrapped.
                            onInteraction = { action -> receiptAction(action) },
                        )
                    }
                }

                currentItem.business?.let { record ->
                    val controller = requireNotNull(receiptChat)
                    if (currentItem.receiptMessage != null) {
                        if (currentItem.receiptMessage.id == record.messages.firstOrNull()?.id) {
                            ReceiptChatRecordPhoto(controller, record.attachmentId)
                        }
                        AssistantBubble(
                            user = currentItem.receiptMessage.role == "user",
                            text = currentItem.receiptMessage.text,
                        )
                    } else {
                        // Business records are taken only from the business controller's own
                        // records, so the controller exists whenever one is shown.
                        val draft = controller.business
                        requireNotNull(draft)
                        BusinessRegistrationChatActions(
                            record = record,
                            controller = draft,
                            activeForReplies = controller.isBusinessReview(record.id),
                            onAction = { action ->
                                // The business-registration review of the record is focused first and only
                                // then the caller's step runs. If receiptAction never runs the block,
                                // neither call happens.
                                receiptAction {
                                    controller.focusBusinessReview(record.id)
                                    action()
                                }
                            },
                        )
                    }
                }
    
            }
            // While a question is pending, the streaming bubble and a stop button follow the
            // timeline.
            pending.value?.let { request ->
                item { assistantStreamItem(request) }
                // Cancelling stops the request the user is waiting on.
                item { TextButton(onClick = { cancelPending() }) { Text("응답 중단") } }
            }
            // A message shows as an error-styled bubble, with retry buttons where they apply.
            message.value?.let { text -> item { assistantQuickReplyItem(text) } }
            if (timeline.isEmpty() && pending.value == null) {
                item { assistantQuickQuestionsItem(suggestions, canSend) }
            }
        }
        receiptChat?.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            // The reload button appears only for a pending photo of this scope and chat that is
            // ready to import.
            if (pendingPhoto != null && pendingPhoto.scope == receiptChat.photoScope &&
                pendingPhoto.chatId == activeChat.value?.id && pendingPhoto.phase == ReceiptPhotoPhase.READY
            ) {
                TextButton(onClick = { receiptChat.launchPhotoImport(activeChat.value?.id) }, enabled = !receiptBusy) {
                    Text("다시 불러오기")
                }
            }
        }
        receiptChat?.business?.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val selected = receiptChat?.selected
        if (receiptChat != null && selected != null) {
            Row(
                Modifier.fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ReceiptChatPhoto(selected, Modifier.weight(1f).heightIn(max = 160.dp))
                // Removing the photo returns the composer to plain questions.
                TextButton(onClick = { receiptChat.removePhoto() }, enabled = !receiptBusy) { Text("사진 빼기") }
            }
        }
        AssistantChatComposer(
            input.value,
            { input.value = it.take(2000) },
            canSend,
            {
                assistantScreenSend()
            },
            onVoiceRequested,
            Modifier.fillMaxWidth().widthIn(max = 1000.dp).align(Alignment.CenterHorizontally).imePadding(),
            if (receiptChat == null) null else { { receiptPicker() } },
            receiptChat?.selected != null,
        )
        consentQuestion.value?.let { question ->
            ReceiptChatConsentDialog(
                {
                    confirmReceiptConsent(question)
                },
                { consentQuestion.value = null },
            )
        }
        // Confirm sends the document as a business registration and dismiss sends it as a receipt.
        // Tapping outside closes the dialog without sending.
        confirmQuestion.value?.let { question ->
            AlertDialog(
                onDismissRequest = { confirmQuestion.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        sendAsBusinessRegistration(question)
                    }) { Text("사업자등록증 등록") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        sendAsReceipt(question)
                    }) { Text("영수증 장부 기록") }
                },
                title = { Text("어떤 문서를 등록할까요?") },
                text = { Text("사업자등록증은 매장 정보에, 영수증은 장부에 등록해요. 내용을 읽은 뒤 확인할 수 있어요.") },
            )
        }
        Text(
            "답은 이 기기에 저장한 장부 기준이에요. 홈택스·은행 자료는 보지 않아요.",
            Modifier.align(Alignment.CenterHorizontally),
            color = textMuted,
            style = figmaText(18, 26),
        )
        // Citation sources from the streaming bubble open in the same sources dialog.
        streamingCitedSources.value?.let { list ->
            AssistantSourcesDialog(list, { streamingCitedSources.value = null }, { url -> uriHandler.openSourceDialogLink(url) })
        }
        if (historyOpen.value) {
            // The dialog's retry runs the last history operation again, or reloads the list when
            // none is recorded.
            AssistantHistoryDialog(
                chatRows.value,
                historyLoading.value,
                historyError.value,
                chatCursor.value != null,
                {
                    assistantScreenOpenChat(it)
                },
                {
                    val retry = historyRetry.value
                    if (retry != null) {
                        retry()
                    } else {
                        loadChats()
                    }
                },
                {
                    loadChats(true)
                },
                {
                    // Closing the dialog invalidates any running history operation and cancels its
                    // job, so nothing it loads is applied.
                    historyController.beginSelection()
                    historyJob.value?.cancel()
                    historyLoading.value = false
                    historyOpen.value = false
                },
            )
        }
        // The draft dialog confirms by fetching the action's latest state and dismisses by
        // cancelling the action.
        proposedAction.value?.let { action ->
            AlertDialog(
                onDismissRequest = { proposedAction.value = null },
                confirmButton = {
                    TextButton(onClick = { confirmDraftAction(action) }) { Text("반영") }
                },
                dismissButton = {
                    TextButton(onClick = { discardDraftAction(action) }) { Text("취소") }
                },
                title = { Text("초안 확인") },
                text = {
                    Column {
                        Text("기기에 보관된 초안을 확인하고 있습니다.")
                        actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                },
            )
        }
    }
}

/**
 * Example: [a, b, c].updateLast { copy(question = x) } gives [a, b, c'], where c' is c with
 * question x. An empty list is returned unchanged.
 */
internal fun List<AssistantTurn>.updateLast(block: AssistantTurn.() -> AssistantTurn): List<AssistantTurn> {
    if (isEmpty()) return this
    return dropLast(1) + (last().block())
}

/**
 * Returns the trimmed value when it has text. The part after "details=:" is consulted only when
 * that first check fails.
 */
internal fun assistantErrorDetail(value: String?): String? {
    val detail = value?.substringAfter("details=:")?.takeIf { it.isNotBlank() }
    return value?.trim()?.takeIf(String::isNotBlank) ?: detail?.trim()?.takeIf(String::isNotBlank)
}

/**
 * Example: code 500 with body "  oops " gives "요청 실패 HTTP 500: oops". A blank body leaves only the
 * prefix and the code. After trimming, bodies longer than 1000 characters are cut to that length.
 */
internal fun assistantErrorDiagnostic(code: Int, body: String): String = buildString {
    append("요청 실패 HTTP ").append(code)
    val detail = body.trim().take(1000)
    if (detail.isNotEmpty()) {
        append(": ").append(detail)
    }
}


// Opening a link must never crash the screen, so failures are ignored.
private fun openSafeUri(
    handler: androidx.compose.ui.platform.UriHandler,
    safeUriString: String,
) {
    runCatching { handler.openUri(safeUriString) }
}

/**
 * Starts the photo import for the chat held in summaryState, or with a null chat id when none is
 * set.
 */
private fun startReceiptImport(
    receiptController: ReceiptChatController,
    summaryState: MutableState<AssistantChatSummary?>,
) {
    receiptController.launchPhotoImport(summaryState.value?.id)
}


/**
 * Hands out a token for each chat selection (history list, opened chat, older turns, a new chat
 * being created); only the newest token is accepted, so results of a superseded selection are
 * dropped.
 */
class AssistantChatController {
    /**
     * Counts the tokens handed out; only the latest one is accepted.
     */
    private var generation = 0L

    /**
     * Pre-increment returns the new value, so the caller's token equals generation until another
     * selection begins.
     */
    fun beginSelection(): Long = ++generation

    /**
     * Example: after tokens 4 and 5 are handed out, a result carrying 4 is rejected.
     */
    fun accepts(token: Long): Boolean = token == generation

    // Starting a new chat supersedes every selection in flight.
    fun beginNewChat() {
        generation++
    }
}

/** One entry of the chat timeline: a question and its reply, or a document chat's message or actions. */
data class AssistantTimelineItem(
    val key: String,
    val at: Long,
    val turn: AssistantTurn?,
    val receipt: ReceiptChatRecord?,
    val receiptMessage: ReceiptChatMessage?,
    val business: BusinessRegistrationChatRecord?,
)

/**
 * Pure decision rules for chat switching and shared-session refresh. Example for shouldRefresh:
 * shared chat "c1", local chat "c1", revision 3, observed revision 2 and nothing busy gives true.
 * With an observed revision of 3 it gives false, and with no shared chat it gives false.
 */
object AssistantChatRefreshPolicy {
    // The open chat changes only while no question is pending, no chat is being created and no
    // reply is streaming.
    fun canChangeChat(pending: Boolean, creating: Boolean, activeRequestInFlight: Boolean): Boolean =
        !pending && !creating && !activeRequestInFlight

    // Another screen opened a chat or added to it (its revision moved): this screen loads it again,
    // unless it is busy with its own history load, chat creation or question.
    fun shouldRefresh(
        sharedChatId: String?,
        activeChatId: String?,
        revision: Int,
        observedRevision: Int,
        historyLoading: Boolean,
        creating: Boolean,
        pending: Boolean,
    ): Boolean = sharedChatId != null && !historyLoading && !creating && !pending &&
        (sharedChatId != activeChatId || revision != observedRevision)

    // A loaded chat is dropped when the shared revision moved on while it loaded.
    fun responseWasSuperseded(observedRevision: Int?, responseRevision: Int): Boolean =
        observedRevision != null && responseRevision != observedRevision
}
