package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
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
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.ApiException
import com.valtavia.daybook.network.AssistantCard
import com.valtavia.daybook.network.AssistantClarification
import com.valtavia.daybook.network.AssistantCompletedTurn
import com.valtavia.daybook.network.AssistantFact
import com.valtavia.daybook.network.AssistantHistoryItem
import com.valtavia.daybook.network.AssistantHistoryPolicy
import com.valtavia.daybook.network.AssistantLinkPolicy
import com.valtavia.daybook.network.AssistantProposedAction
import com.valtavia.daybook.network.AssistantQueryRequest
import com.valtavia.daybook.network.AssistantReply
import com.valtavia.daybook.network.AssistantSource
import com.valtavia.daybook.network.AssistantStatus
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeEstimate
import com.valtavia.daybook.network.IncomeLedgerInput
import com.valtavia.daybook.network.IncomeTaxableBaseCandidate
import com.valtavia.daybook.network.LocalDataOnlyException
import com.valtavia.daybook.network.VatPreview
import com.valtavia.daybook.network.onelCreditErrorMessage
import com.valtavia.daybook.ui.Page
import com.valtavia.daybook.ui.assistant.AssistantChatMessageBubble
import com.valtavia.daybook.ui.assistant.distinctAssistantClarification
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
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textStrong
import java.io.IOException
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException

private val TaxDesignNavy = Color(0xFF0B2A73)
private val TaxDesignWarm = Color(0xFFF5F4F0)
private val TaxDesignAmber = Color(0xFFFFF4E5)
private val TaxDesignAmberText = Color(0xFF7A4100)
/**
 * This matches "0" or an integer with no leading zeros, so "-0" and "012" are not whole matches.
 */
private val assistantMoneyPattern = Regex("0|-?[1-9][0-9]*")
private val assistantSeoulZone = ZoneId.of("Asia/Seoul")
private val assistantTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

const val INCOME_LEDGER_REFERENCE_QUESTION = "2026년 장부 기준 종합소득세 예상해줘"

// VAT period: first half from January 1st, second half from July 1st, up to today.
private fun defaultVatPeriod(today: LocalDate = currentBusinessDate()): Pair<String, String> {
    val start = if (today.monthValue <= 6) LocalDate.of(today.year, 1, 1) else LocalDate.of(today.year, 7, 1)
    return start.toString() to today.toString()
}

fun vatPeriodPresets(today: LocalDate = currentBusinessDate()): List<VatPeriodPreset> {
    // Presets exist only for 2026. Any other business year gets an empty list, not presets for
    // that year.
    if (today.year != 2026) return emptyList()
    val yearStart = LocalDate.of(2026, 1, 1)
    val firstHalfEnd = LocalDate.of(2026, 6, 30)
    // The first half is clipped to today. On 2026-03-15 it is 2026-01-01..2026-03-15, and from
    // 2026-06-30 on it is 2026-01-01..2026-06-30.
    val firstHalfToDate = if (today < firstHalfEnd) today else firstHalfEnd
    val secondHalfStart = LocalDate.of(2026, 7, 1)
    return buildList {
        // From July 1 the second-half preset is added first, so it heads the list. On 2026-09-01
        // the list is 2기 07-01..09-01, then 1기, then the whole year.
        if (!today.isBefore(secondHalfStart)) add(VatPeriodPreset("2기 · 7~12월", secondHalfStart.toString(), today.toString()))
        add(VatPeriodPreset("1기 · 1~6월", yearStart.toString(), firstHalfToDate.toString()))
        add(VatPeriodPreset("2026년", yearStart.toString(), today.toString()))
    }
}

/**
 * Order matters. The credit-error mapping wins first, then the known API codes, then exception
 * types and message text. The generic per-type fallback comes last, so an ApiException with an
 * unknown code still reaches the message checks below.
 */
fun taxCalculationErrorMessage(error: Throwable): String {
    val api = error as? ApiException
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
    if (error is LocalDataOnlyException) return "기기 장부가 아직 연결되지 않았습니다. 로그인 후 이 기기 장부를 다시 불러와 주세요."
    if (error is ArithmeticException) return "장부 금액을 안전하게 합산할 수 없어 계산을 중단했습니다. 입력 금액과 장부 상태를 확인해 주세요."
    // A null message becomes empty, so no text check below can match and the type mapping decides.
    val message = error.message.orEmpty()
    if (message.contains("기기 장부 이관을 먼저 완료", ignoreCase = true)) return "기기 장부 준비가 끝나지 않아 계산하지 않았습니다. 로그인 후 장부 불러오기를 완료해 주세요."
    if (message.contains("INDIVIDUAL_GENERAL", ignoreCase = true)) return "현재 매장 사업자 유형은 이 참고 계산이 지원하지 않습니다. 설정에서 실제 사업자 유형을 확인해 주세요."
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
    return when (error) {
        is JSONException -> "계산 자료 또는 받은 응답의 형식을 확인하지 못했습니다. 다시 불러온 뒤 시도해 주세요."
        is ApiException -> "서버에서 요청 결과를 받지 못했습니다. 잠시 후 다시 시도해 주세요."
        is IOException -> "서버에 연결하지 못했습니다. 인터넷 연결을 확인한 뒤 다시 시도해 주세요."
        else -> "계산을 완료하지 못했습니다. 입력 내용과 이 기기 장부 상태를 확인해 주세요."
    }
}

internal fun taxError(error: Throwable): String = taxCalculationErrorMessage(error)


@Composable
fun VatPreviewScreen(api: DaybookApi, onReviewEvidence: () -> Unit = {}) {
    // The business date is read once per composition, so the presets and default period do not
    // move if the date rolls over while the screen is open.
    val today = remember { currentBusinessDate() }
    val defaultPeriod = remember(today) { defaultVatPeriod(today) }
    val presets = remember(today) { vatPeriodPresets(today) }
    // The default period only seeds the first composition. Later changes come from chips or typed
    // input.
    val start = remember { mutableStateOf(defaultPeriod.first) }
    val end = remember { mutableStateOf(defaultPeriod.second) }
    val preview = remember { mutableStateOf<VatPreview?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val reviewed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // This leaves reviewed alone. Dropping preview already brings the period card back, since the
    // card's condition checks preview first.
    fun clearResult() {
        preview.value = null
        error.value = null
    }

    // Applied after fillMaxSize, widthIn caps the list at 1000dp on wide screens.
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
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // This is one lambda so the wide and narrow layouts render the same chip row.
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
        error.value?.let { message ->
            item {
                AppCard(Modifier.fillMaxWidth()) {
                    Text(message, color = MaterialTheme.colorScheme.error)
                    // A retry uses whatever dates are in the fields now, not the dates that
                    // failed.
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
                        StatusPill(
                            if (vat.status == "INCOMPLETE") "확인할 거래가 남음" else "참고 계산",
                            if (vat.status == "INCOMPLETE") expenseRed else brandBlue,
                        )
                    }
                    HorizontalDivider(Modifier.padding(vertical = 16.dp))
                    TaxCalculationRow("판 돈 · 매출 부가세", vat.outputVat)
                    // The eligible input VAT is negated only for display, so it reads as a
                    // deduction. For example, 40,000 is shown as -40,000 under an output VAT of
                    // 100,000.
                    TaxCalculationRow("쓴 돈 · 공제 가능한 매입 부가세", -vat.eligibleInputVat, expenseRed)
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    TaxCalculationRow("낼 부가세 기본 차이", vat.basicDifference, brandBlue, strong = true)
                }
            }
            // The review card appears only when at least one of the two counts is positive. Each
            // detail line below also needs its own count above zero.
            if (vat.unknownCount > 0 || vat.unreviewedExpenseCount > 0) {
                item {
                    // Math.addExact throws on overflow instead of wrapping, and runCatching turns
                    // that into null, so the subtitle then shows only the count and drops the
                    // amount.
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
            // Marking the result as checked reveals the period card below it, so another period
            // can be chosen.
            item {
                OutlinedButton(
                    onClick = { reviewed.value = true },
                    Modifier.heightIn(min = 56.dp),
                ) { Text("확인 완료") }
            }
            item { TaxGrounds(vat.ruleset, vat.sources, vat.limitations, vat.dataAsOf) }
        }

        // The period card shows when there is no result yet, or after the user presses "확인 완료". An
        // unacknowledged result hides the inputs.
        if (preview.value == null || reviewed.value) {
            item {
                AppCard(Modifier.fillMaxWidth()) {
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
    if (busy.value) return
    busy.value = true
    error.value = null
    try {
        preview.value = api.vatPreview(start.value, end.value)
        reviewed.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error.value = taxError(e)
    } finally {
        busy.value = false
    }
}

/**
 * The same modifier, supplied by AdaptiveRow, goes on both fields and the button, so all three are
 * laid out alike.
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
    // The fields are disabled while busy, so the dates cannot change under a request in flight.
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
    // The button is disabled while busy, so once busy is set a second tap cannot start another
    // request.
    Button(
        onClick = {
            scope.launch {
                fetchVatPreview(api, busy, preview, error, reviewed, start, end)
            }
        },
        modifier = modifier.heightIn(min = 48.dp),
        enabled = !busy.value,
    ) {
        // The spinner replaces the label instead of sitting beside it, so the button keeps its
        // size.
        if (busy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text("계산")
        }
    }
}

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

private fun clearResult(result: MutableState<VatPreview?>, message: MutableState<String?>) {
    setResult(result, null)
    message.setMessage(null)
}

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
    // Ignores repeat clicks while a request is in flight, so only one preview load runs at a time.
    if (isLoading(loading)) return
    // The period is read before launching, so the request uses the dates shown at the click even
    // if the fields change while it runs.
    val requestedStart = startText(start)
    val requestedEnd = endText(end)
    setLoading(loading, true)
    // Drops any earlier preview and error so old results never sit beside a new request.
    clearResult(result, message)
    scope.launch {
        try {
            setResult(result, api.vatPreview(requestedStart, requestedEnd))
            // Editing mode ends only when a preview arrives; on failure the period stays editable
            // beside the error message.
            setEditingPeriod(editingPeriod, false)
        } catch (e: CancellationException) {
            // Cancellation propagates without showing an error message.
            throw e
        } catch (error: Throwable) {
            message.setMessage(taxError(error))
        } finally {
            // Runs on success, failure and cancellation alike, so the button and fields are
            // re-enabled after every attempt.
            setLoading(loading, false)
        }
    }
}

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
    // Editing either date clears the shown preview, since it no longer matches the entered period.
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
    Button(
        onClick = { loadVatPreview(scope, loading, start, end, result, message, api, editingPeriod) },
        enabled = !isLoading(loading),
        modifier = fieldModifier.heightIn(min = 64.dp)
    ) {
        Text(if (isLoading(loading)) "불러오는 중…" else "장부에서 계산", style = figmaText(20, 30, FontWeight.Bold))
    }
}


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
 * strong draws a divided, centered total; otherwise it draws a single-line label and amount.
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
        // Capped at 620dp so the rule above the total doesn't stretch on wide screens.
        val divider = (rowWidth - 32.dp).coerceAtMost(620.dp)
        // Example: a 400dp row gives valueBox 344dp, labelBox about 192.6dp and about 151.4dp for
        // the value. From 616dp upward it stays at 560dp.
        val valueBox = (rowWidth - 56.dp).coerceAtMost(560.dp)
        val labelBox = valueBox * 0.56f
        val valueGlyphs = readableWon(value).length
        val availableValueWidth = valueBox - labelBox
        // Font size comes from the character count of the formatted amount, not its measured
        // width, so longer amounts step down to 20sp or 18sp.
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
                            // The centered total uses its own lower thresholds and larger sizes,
                            // since it has the full row width.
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
                // Always 110dp: valueBox is at most rowWidth - 56dp, so the sum is at least 112dp
                // and the cap applies.
                Spacer(Modifier.width((56.dp + rowWidth - valueBox).coerceAtMost(110.dp)))
                // Without wrapping or an ellipsis, an amount wider than its box is cut off at the
                // edge, so the font steps above are what keep digits visible.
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
 * Draws one tax calculation line. As an extension on BoxWithConstraintsScope it can read maxWidth,
 * so it can only be called inside a BoxWithConstraints.
 */
@Composable
private fun BoxWithConstraintsScope.taxCalculationRowContent(
    label: String,
    isTotal: Boolean,
    amount: Long,
    amountColor: androidx.compose.ui.graphics.Color,
) {
    // Only the label colour follows isTotal; the amount colour always comes from the caller.
    val labelColor = if (isTotal) brandBlue else textStrong
    // Narrow layouts stack the label above the amount; wider ones place them side by side.
    if (maxWidth < 520.dp) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = figmaText(22, 32, if (isTotal) FontWeight.Bold else FontWeight.Medium),
                color = labelColor,
            )
            // A total amount gets the larger figmaText values (36/44 against 28/36) so it stands
            // out from the other lines.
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
            // weight(1f) gives the label all leftover width, pushing the amount to the end; a long
            // label wraps instead of squeezing the amount.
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
 * Unselected chips are white with muted text; selected chips swap to brand blue with white text.
 */
@Composable
private fun taxFilterChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = Color.White,
    labelColor = textMuted,
    selectedContainerColor = brandBlue,
    selectedLabelColor = Color.White,
)

@Composable
private fun TaxReviewCard(
    label: String,
    value: String,
    supporting: String,
    onReview: () -> Unit,
) {
    // Passing onClick to Surface makes the entire card the tap target for onReview.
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
            // A fixed hint is added after the supporting text, so callers pass only the detail,
            // never the hint.
            Text(
                text = "$supporting · 눌러서 확인",
                modifier = Modifier.padding(top = 6.dp),
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
    }
}

@Composable
private fun TaxResultCard(content: @Composable ColumnScope.() -> Unit) {
    // White surface with a light shadow. Callers supply only the column content, which gets 32dp
    // padding.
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
        // One bulleted line per limitation. An empty list adds no lines.
        limitations.forEach { limitation ->
            Text(
                text = "· $limitation",
                style = figmaText(18, 26),
                color = textMuted,
            )
        }
        // The whole row toggles the list, not just the text on the right. That text then reads 접기
        // when open and 펼치기 when closed.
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
            // Sources are shown only while expanded. Each one is passed as-is to openUri, and
            // runCatching swallows the error if it can't be opened, so a bad link does nothing
            // instead of crashing the screen.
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
    // The default state is built from api unless a caller supplies its own; both review callbacks
    // default to doing nothing.
    TaxFormWorkspace(
        api = api,
        workspace = state,
        onReviewEvidence = onEvidence,
        onReviewSales = onOpenLedger,
    )
}

private fun taxBaseCandidateHeading() = "2026\ub144 \uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0"
private fun taxBaseCandidateGuide() =
    "\uc774 \uae30\uae30\uc5d0 \uc800\uc7a5\ud55c \uc62c\ud574 \uc7a5\ubd80\ub85c \ucc38\uace0\uac12\uc744 \uacc4\uc0b0\ud569\ub2c8\ub2e4. \uacf5\uc81c\u00b7\uac10\uba74\u00b7\uae30\ub0a9\ubd80\uc138\uc561\uc740 \uc790\ub3d9 \ud655\uc815\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."
private fun calculateReferenceTitle(loading: Boolean) =
    if (loading) "\uc7a5\ubd80 \ucc38\uace0 \uacc4\uc0b0 \uc911\u2026" else "\uc7a5\ubd80\ub85c \ub2e8\uc21c \ucc38\uace0 \uacc4\uc0b0"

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
 * Resets the confirmation, estimate and message together, so a new estimate needs a fresh
 * confirmation.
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
    // A second tap while a request is pending does nothing; the flag is cleared only after the
    // launched request finishes.
    if (isBusy(busy)) return
    val amount = candidate?.amount
    // Without both an amount and a confirmation, no request is sent and the guidance message below
    // is shown instead.
    if (amount != null && isConfirmed(confirmed)) {
        // Set before launching, so a call that arrives before the coroutine starts already sees
        // busy and returns.
        busy.setBusy(true)
        message.setMessage(null)
        scope.launch {
            runCatching { api.incomeEstimate(amount) }
                .onSuccess { result.setEstimate(it) }
                .onFailure { message.setMessage(taxError(it)) }
            busy.setBusy(false)
        }
        return
    }
    message.setMessage(
        "\uc9c0\uc6d0 \ubc94\uc704 \uc548\uc758 \uae08\uc561\uacfc \uc870\uc815 \ub0b4\uc6a9\uc744 \uc785\ub825\ud558\uace0, \ud45c\uc2dc\ub41c \uacfc\uc138\ud45c\uc900 \ud6c4\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694."
    )
}

private val taxLedgerReferenceQuery =
    "2026\ub144 \uc7a5\ubd80 \uae30\uc900 \uc885\ud569\uc18c\ub4dd\uc138 \uc608\uc0c1\ud574\uc918"

internal fun ledgerReferenceAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    referenceLoading: MutableState<Boolean>,
    referenceReply: MutableState<AssistantReply?>,
    referenceMessage: MutableState<String?>,
    api: DaybookApi,
) {
    // The busy flag is shared with calculate, so only one request from either action runs at a
    // time.
    if (isBusy(busy)) return
    busy.setBusy(true)
    referenceLoading.setReferenceLoading(true)
    // Clears the previous reply and error first, so an old result never sits beside a new request.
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
            // Rethrown so cancelling the scope ends the coroutine rather than showing up as an
            // error message; every other failure becomes the reference message.
            throw error
        } catch (error: Throwable) {
            referenceMessage.setReferenceMessage(taxError(error))
        } finally {
            // Runs on success, failure and cancellation alike, so the loading title and the shared
            // busy flag are never left set and the button always comes back.
            referenceLoading.setReferenceLoading(false)
            busy.setBusy(false)
        }
    }
}

@Composable
private fun ColumnScope.appCardContent(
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
private fun ColumnScope.incomeTaxScreenCardContent(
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
    // The ledger branch shows adjustment fields only after a suggestion has loaded, while the
    // direct branch asks for the taxable base alone.
    if (useLedgerBasis.value) {
        Text("장부를 참고해 계산하기", color = brandBlue, fontWeight = FontWeight.Bold)
        Text(
            "장부의 남는 돈은 세금 계산의 시작 자료입니다. 다른 소득과 비용 조정·소득공제를 확인해야 합니다.",
            modifier = Modifier.padding(top = 6.dp),
        )
        // Disabled while loading, so a second load cannot start over a running one.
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
                // A 40-character cursor becomes 16 + 1 + 8 = 25 characters. Cursors of 28
                // characters or fewer are shown whole.
                if (it.length > 28) it.take(16) + "…" + it.takeLast(8) else it
            }
            // Only the first 19 characters are kept, which for an ISO-8601 timestamp is date and
            // time to the second. The 'T' separator is shown as a space.
            Text(
                text = "데이터 기준 ${suggestion.dataAsOf.take(19).replace('T', ' ')}" +
                    (cursor?.let { " · 원장 커서 $it" } ?: ""),
                modifier = Modifier.padding(top = 3.dp),
                color = textMuted,
                fontSize = 11.displaySp,
            )
            TaxCalculationRow("장부 매출", suggestion.sales)
            TaxCalculationRow("장부 지출", suggestion.expenses)
            TaxCalculationRow("장부상 남는 돈", suggestion.recordedResult)
            TaxCalculationRow("부가세 확인분 제외 장부 참고 수지", suggestion.referenceResult, brandBlue, true)
            // Unclassified entries are counted at their gross amount, so the user is warned that
            // VAT was not split out of them.
            if (suggestion.unknownCount > 0) {
                Text(
                    "세금 구분 미확인 ${suggestion.unknownCount}건 · ${readableWon(suggestion.unknownGross)}은 부가세를 추정하지 않고 총액으로 포함했습니다.",
                    color = expenseRed,
                )
            }
            // Only digits are kept, capped at 24 characters, so "1,200원" becomes "1200". Every
            // edit clears the confirmation, and the candidate must be confirmed again.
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
            // Same digit filter and confirmation reset as the additional income field.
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
            // Same digit filter and confirmation reset as the additional income field.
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
            // Formula as shown to the user: a reference result of 10,000,000 + 1,000,000 + 500,000
            // − 2,000,000 gives an input of 9,500,000.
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
        // Same digit filter and confirmation reset as the ledger adjustment fields.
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
    // A floored candidate is still shown as 0, but with a red note that loss carry-forward is not
    // applied.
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
            // Shown whenever there is no candidate, either in direct mode or after a ledger load.
            Text(
                "빈칸 없이 999,999,999,999원 이하의 원 단위 금액을 입력해 주세요.",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.displaySp,
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Any toggle clears both signatures, so an earlier confirmation or result never outlives a
        // change of mind, and ticking only sticks while a candidate exists.
        Checkbox(
            checked = confirmedBased.value,
            onCheckedChange = {
                confirmedBased.value = it && candidate != null
                confirmedCalculationSignature.value = null
                confirmedResultSignature.value = null
            },
            enabled = candidate != null && !loading.value,
        )
        // In ledger mode the confirmation text also lists the three adjustments, so ticking it
        // covers them along with the candidate.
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
    // Enabled under the same conditions as the checkbox plus its tick, so a calculation never
    // starts from an unconfirmed or missing candidate.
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
    // Previous input and confirmation are cleared before the request starts, so no earlier result
    // stays visible while it runs.
    scope.launch {
        // A failure becomes a message instead of being thrown, and ledger keeps its previous
        // value.
        runCatching { api.incomeLedgerInput() }
            .onSuccess { ledgerInput.value = it }
            .onFailure { answer.value = taxError(it) }
        // busy is cleared after either outcome.
        running.value = false
    }
}

/**
 * Any missing, mistyped or inconsistent fact rejects the whole summary; a partial summary is never
 * built.
 */
internal fun AssistantReply.incomeLedgerReferenceSummary(): IncomeLedgerReferenceSummary? {
    if (provider != "DETERMINISTIC" || intent != "INCOME_TAX_LEDGER_REFERENCE") return null
    if (assistantPeriod(periodStart, periodEnd) == null) return null
    val facts = this.facts
    // Fact ids must be unique.
    if (facts.size != facts.map { it.id }.distinct().size) return null
    // Safe only after the uniqueness check, because associateBy would silently keep the last of
    // duplicate ids.
    val factsById = facts.associateBy { it.id }
    val sales = incomeLedgerMoney(factsById, "ledger_sales") ?: return null
    val expenses = incomeLedgerMoney(factsById, "ledger_expenses") ?: return null
    val ledgerResult = incomeLedgerMoney(factsById, "ledger_recorded_result") ?: return null
    // The recorded result must equal sales minus expenses.
    if (runCatching { Math.subtractExact(sales, expenses) }.getOrNull() != ledgerResult) return null

    val nearTaxResult = incomeLedgerMoney(factsById, "income_reference_result") ?: return null
    // Tax base and tax amounts must be zero or more, while sales, expenses and results may be
    // negative, as for a loss.
    val taxableBase = incomeLedgerMoney(factsById, "assumed_taxable_base", nonNegative = true) ?: return null
    val nationalIncomeTax = incomeLedgerMoney(factsById, "national_income_tax_reference", nonNegative = true) ?: return null
    val localIncomeTax = incomeLedgerMoney(factsById, "standard_local_income_tax_reference", nonNegative = true) ?: return null
    // Overflow gives null instead of wrapping; for example, 1,200,000 + 120,000 = 1,320,000 KRW.
    val estimatedTax = runCatching { Math.addExact(nationalIncomeTax, localIncomeTax) }.getOrNull() ?: return null
    // The count must carry unit COUNT and parse as a non-negative Int.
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
 * Returns null for a missing fact, a unit other than KRW, a null from assistantMoneyValue, or a
 * negative value when nonNegative is set.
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
 * A blank value counts as missing.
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
    // The tinted card is used for every state except an enabled TALKDOCU status with no load in
    // progress and no error. That one state gets the compact row below.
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
                        error != null -> error
                        status?.enabled == true && status.provider == "TALKDOCU" ->
                            status.roomLabel?.let { "연결됨 · $it" } ?: "연결됨"
                        else -> "기본 장부 질문 사용 가능"
                    },
                    color = if (error != null) MaterialTheme.colorScheme.error else textMuted,
                    style = figmaText(size = 16, lineHeight = 24)
                )
                if (error != null) {
                    // The 48dp minimum height keeps the retry button a usable touch target.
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
            // A blank room label is left out so the compact row never shows an empty text.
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
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        AssistantAnswerContent(answer, onListen, onClarification, navigate, isSpeaking, onReview)
    }
}

@Composable
private fun BoxWithConstraintsScope.AssistantAnswerContent(reply: AssistantReply, onToggleSpeech: (() -> Unit)?, onClarificationSelect: (String) -> Unit, onNavigate: (Page) -> Unit, isSpeaking: Boolean, onAction: (AssistantProposedAction) -> Unit) {
    // Below 560dp of width, every block gets an 8dp start gutter; wider layouts get none.
    val compactHorizontalPadding = maxWidth < 560.dp
    val answerGutter = if (compactHorizontalPadding) 8.dp else 0.dp
    val uriHandler = LocalUriHandler.current
    // Keyed on the request id and answer text, so a new reply starts with the sources dialog
    // closed instead of carrying over the previous reply's selection.
    var openedSources by remember(reply.requestId, reply.answer) {
        mutableStateOf<List<AssistantSource>?>(
            null,
        )
    }
    val extraScreens = LocalExtraScreenNavigation.current
    val summary = reply.ledgerSummaryPrimary()
    val receivable = reply.receivableSummary()
    Column(Modifier.fillMaxWidth()) {
        val clarification = reply.clarification
        val speakableClarification = distinctAssistantClarification(
            reply.answer,
            clarification?.prompt,
        )
        // Limitation line that is left out of the list below for the current-month sales summary.
        val accrualNote = reply.limitations.firstOrNull {
            summary?.id == "current_month_sales" &&
                    it.contains("이번 달 누계") && it.contains("지난달 전체")
        }
        // Only one answer body is rendered. A ledger summary wins over a receivable summary, and
        // the markdown bubble is the fallback. The clarification panel is passed into whichever
        // body is used.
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
            // The small bottom-start corner matches a chat-bubble tail. Width is capped at 936dp
            // so the card does not stretch on wide screens.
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

        // The speech toggle appears only when a callback is supplied. Its label follows
        // isSpeaking.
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

        val hasFactTableCard = reply.cards.any { it.type == "fact_table" }
        // The plain fact list is a fallback: it is skipped when either summary card is shown or
        // when a fact_table card will render the same facts.
        if (summary == null && receivable == null && reply.facts.isNotEmpty() && !hasFactTableCard) {
            AppCard(Modifier
                .fillMaxWidth()
                .padding(start = answerGutter, top = 8.dp)) {
                reply.facts.forEach { fact ->
                    AdaptiveRow(Modifier, 8.dp) { rowModifier ->
                        Text(fact.label, rowModifier, color = textMuted)
                        // Only KRW values go through assistantKrw; any other unit shows the raw
                        // value string.
                        Text(
                            if (fact.unit == "KRW") assistantKrw(fact.value) else fact.value,
                            rowModifier,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // Cards that repeat the facts are hidden while a summary card shows them. With the
        // receivable card, navigation cards to CREDIT are hidden too, because that card has its
        // own button to Page.CREDIT.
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
                val isVoiceDirect = action.authorization.isVoiceDirectAction()
                // SYNCED takes precedence over the voice label, so a synced voice action reads as
                // a saved record.
                Text(
                    when {
                        action.status == "SYNCED" -> "저장한 기록"
                        isVoiceDirect -> "음성 기록"
                        else -> "저장 전 초안 검토"
                    },
                    fontWeight = FontWeight.Bold,
                )
                // Without a summary, the text falls back to the raw action type.
                Text(
                    action.summary ?: "제안된 ${action.type} 작업입니다.",
                    Modifier.padding(top = 5.dp),
                    color = textMuted,
                )
                // Voice-direct actions never get a save button; they only point to where their
                // state can be checked.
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
                    // The button stays visible for every other status but is enabled only while
                    // the action is PROPOSED. This keeps a second save from being sent once the
                    // status moves on.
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
        // When accrualNote is null, no limitation equals it and every line is listed; otherwise
        // only that one line is dropped.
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
        // Unsafe links are filtered out before distinct() and take(3), so they never use up one of
        // the three slots. Labels count from 1.
        reply.sourceLinks.filter(AssistantLinkPolicy::isSafeExternalHttpsUrl).distinct().take(3)
            .forEachIndexed { index, link ->
                TextButton(
                    { uriHandler.openSourceLink(link) },
                    Modifier.padding(start = answerGutter),
                ) {
                    Text("관련 링크 ${index + 1}")
                }
            }
        // These two screens go through the extra-screen navigation, not a Page value.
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
        // Also suppressed whenever the receivable card is shown, since that card already links to
        // its list.
        suggestedDestination?.let { page ->
            TextButton(
                { onNavigate(page) },
                Modifier.padding(start = answerGutter),
            ) { Text("${page.label} 화면에서 자세히 보기") }
        }
        // Placed last so the dialog is composed over the answer. Dismissing clears the state, and
        // the next citation or source tap opens it again.
        openedSources?.let { sources ->
            AssistantSourcesDialog(
                sources = sources,
                onDismiss = { openedSources = null },
                onOpenUrl = { url -> uriHandler.openSourceDialogLink(url) },
            )
        }
    }
}

@Composable
private fun ColumnScope.ledgerSummaryContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    if (speakableClarification != null) {
        AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
    }
}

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
            if (speakableClarification != null) {
                AssistantClarificationPanel(Modifier, speakableClarification, clarification, onClarificationSelect)
            }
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

@Composable
private fun ColumnScope.answerFooterContent(
    speakableClarification: String?,
    clarification: AssistantClarification?,
    onClarificationSelect: (String) -> Unit,
) {
    if (speakableClarification != null) {
        AssistantClarificationPanel(
            Modifier.fillMaxWidth(),
            speakableClarification,
            clarification,
            onClarificationSelect,
        )
    }
}

/**
 * Every link path checks the policy again before opening. Bubble and dialog URLs come straight
 * from the content and are not pre-filtered. Any exception from openUri is dropped, so a link that
 * cannot be opened does nothing.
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
    // A receivable balance is a point-in-time figure, so a reply that carries any period bounds is
    // refused.
    if (intent != "RECEIVABLE_BALANCE" || provider != "DETERMINISTIC" || periodStart != null || periodEnd != null) return null
    // Rejected before associateBy, which would otherwise silently keep only the last fact for a
    // repeated id.
    if (facts.map { it.id }.distinct().size != facts.size) return null
    val facts = facts.associateBy { it.id }
    val total = facts["receivables"]?.takeIf { it.unit == "KRW" }?.value?.let { assistantMoneyValue(it) }?.takeIf { it >= 0L } ?: return null
    val customerCount = facts["receivable_customer_count"]?.takeIf { it.unit == "COUNT" }?.value?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
    val largestFact = facts["largest_receivable_customer"]
    // A zero total is consistent only with zero customers and no largest-customer fact; it yields
    // a summary with null name and amount.
    if (total == 0L) return if (customerCount == 0 && largestFact == null) AssistantReceivableSummary(0, 0, null, null) else null
    if (customerCount < 1 || largestFact?.unit != "KRW") return null
    val largest = largestFact.label.takeIf { it.startsWith("가장 큰 거래처 · ") }
        ?.removePrefix("가장 큰 거래처 · ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // For several customers, the label must end with the count of the others, e.g. 3 customers
    // requires " 외 2곳". The suffix stays part of largest.
    if (customerCount > 1 && !largest.endsWith(" 외 ${customerCount - 1}곳")) return null
    // A single customer must not carry an "others" suffix.
    if (customerCount == 1 && largest.contains(Regex(" 외 [0-9]+곳$"))) return null
    // The largest single receivable must be positive and cannot exceed the total.
    val largestAmount = assistantMoneyValue(largestFact.value)?.takeIf { it > 0L && it <= total } ?: return null
    return AssistantReceivableSummary(total, customerCount, largest, largestAmount)
}

@Composable
private fun AssistantLedgerSummary(
    reply: AssistantReply,
    fact: AssistantFact,
    modifier: Modifier = Modifier,
    footer: @Composable ColumnScope.() -> Unit = {},
) = AppCard(modifier) {
    // Throws if the fact value does not parse as money, so callers must pass a money fact.
    val value = requireNotNull(assistantMoneyValue(fact.value))
    val hero = fact.id == "recorded_result"
    val supportingFacts = reply.facts.filterNot { it.id == fact.id }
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
        supportingFacts.forEach { item ->
            AssistantSummaryFactRow(
                item,
                item.takeIf { it.id == "previous_month_sales" }?.let { assistantPreviousMonthLabel(reply.periodStart) },
            )
        }
        if (reply.facts.any { it.id == "sales_change" }) {
            // Prefers the reply's own limitation about month-to-date versus full last month,
            // falling back to a fixed sentence.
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
        val amount = assistantMoneyValue(fact.value)
        // Only KRW facts are reformatted as won. If such a value can't be read as an amount, a
        // fixed prompt is shown instead of the raw text.
        val formattedValue = if (fact.unit == "KRW") {
            amount?.let(::readableWon) ?: "금액 확인 필요"
        } else {
            fact.value
        }
        // The amount is parsed for every fact, not just KRW ones, so any value that reads as a
        // negative number turns red whatever its unit.
        val valueColor = if (amount != null && amount < 0) expenseRed else textStrong
        // Below 360dp, or at a font scale of 1.3 or more, the value moves under the label so the
        // two don't crowd each other.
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
                // The weighted label column takes only the width left after the value, so the
                // label wraps and the value keeps its full width.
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

    // A one-day period is allowed; an end before the start is not.
    return (startDate to endDate).takeIf { (periodStart, periodEnd) ->
        !periodEnd.isBefore(periodStart)
    }
}

private fun assistantPeriodLabel(
    start: String?,
    end: String?,
): String? {
    val (startDate, endDate) = assistantPeriod(start, end) ?: return null
    return if (startDate == endDate) {
        startDate.toString()
    } else {
        "$startDate ~ $endDate"
    }
}

private fun assistantPreviousMonthLabel(currentStart: String?): String? =
    runCatching {
        // Assumes currentStart is the first of a month; a start on the 15th would label the 1st to
        // the 14th of that same month. Null or unparsable input gives null.
        val previousMonthEnd = LocalDate.parse(currentStart).minusDays(1)
        "${previousMonthEnd.withDayOfMonth(1)} ~ $previousMonthEnd"
    }.getOrNull()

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
    // singleOrNull treats a duplicated id the same as a missing one.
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
        val comparisonReady = required.all { (id, unit) ->
            val fact = facts.singleOrNull { it.id == id } ?: return null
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
 * The pattern rejects leading zeros, a plus sign and "-0"; toLongOrNull still returns null when
 * the digits overflow Long.
 */
private fun assistantMoneyValue(value: String): Long? =
    value
        .takeIf { assistantMoneyPattern.matches(it) }
        ?.toLongOrNull()

private fun assistantDataAsOfLabel(value: String): String =
    runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(assistantSeoulZone)
            .format(assistantTimestampFormat)
    }.getOrElse {
        // The fallback keeps seconds and the original clock time without any shift to Seoul time.
        value.take(19).replace('T', ' ')
    }

/**
 * Rows must match facts in order; a missing unit cell matches an empty unit.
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

@Composable
internal fun AssistantRichCard(
    card: AssistantCard,
    modifier: Modifier = Modifier,
    navigate: (Page) -> Unit,
) = AppCard(modifier) {
    card.title?.let { Text(it, fontWeight = FontWeight.Bold) }
    // Any other card type shows only the title.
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

            val values = card.values.map { it.toLongOrNull() }
            // Bars are drawn only when every value parses to a non-negative number.
            if (values.all { it != null && it >= 0 }) {
                // Falls back to 1 when the list is empty or every value is zero, so the division
                // below never divides by zero.
                val max = values.filterNotNull().maxOrNull()?.takeIf { it > 0 }?.toFloat() ?: 1f
                Canvas(Modifier.fillMaxWidth().height(120.dp).padding(vertical = 8.dp)) {
                    // The width is split into two units per value: a one-unit gap, then a one-unit
                    // bar. With 4 values, bar i starts at unitWidth × (1 + 2i), and the last bar
                    // ends at the right edge.
                    val unitWidth = size.width / (values.size.coerceAtLeast(1) * 2f)
                    values.filterNotNull().forEachIndexed { i, value ->
                        val heightRatio = value / max
                        // A zero value still draws a 2-pixel bar so its slot stays visible.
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
            // The rows are shown whether or not the bars were drawn. zip stops at the shorter of
            // labels and values.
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
    // The top padding leaves maxWidth untouched, so the 360 dp check sees the full width given to
    // this row.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
        // Either condition alone switches to stacking, and 1.3 itself counts, so a 400 dp row at
        // font scale 1.3 still stacks.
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
        val unitHeaders = setOf("단위", "unit", "Unit")
        val headerColumns = if (card.columns.isNotEmpty()) {
            // This filter matches the one in visibleFields, so header cells line up with row
            // cells. A column is dropped only if its header is a unit name and some row holds
            // "KRW" at that index.
            card.columns.filterIndexed { index, header ->
                val isUnitColumn = card.rows.any { it.getOrNull(index) == "KRW" } &&
                    header in unitHeaders
                !isUnitColumn
            }
        } else {
            // Without declared columns, the headers are the labels the first row keeps. A card
            // with no rows gets no header.
            card.rows.firstOrNull()?.let { visibleFields(card, it).map(Pair<String, String>::first) }.orEmpty()
        }
        val maxFacts = maxOf(headerColumns.size, card.rows.maxOfOrNull { visibleFields(card, it).size } ?: 0)
        // The side-by-side layout is used only for at most two facts, at least 420dp wide, and
        // font scale under 1.3. For example, 3 facts always stack.
        val useRows = maxWidth < 420.dp || LocalDensity.current.fontScale >= 1.3f || maxFacts > 2
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!useRows && headerColumns.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    headerColumns.forEach { Text(it, Modifier.weight(1f), color = textMuted, fontSize = 12.displaySp) }
                }
            }
            card.rows.forEach { row ->
                val fields = visibleFields(card, row)
                // In the side-by-side layout, labels show only in the header row. The "label:
                // value" pairs still announce each row with its labels.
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
                        fields.forEach { (_, value) -> Text(value, Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

private fun visibleFields(card: AssistantCard, row: List<String>): List<Pair<String, String>> {
    val unitHeaders = setOf("단위", "unit", "Unit")
    if (card.columns.isNotEmpty()) {
        return card.columns.mapIndexedNotNull { index, header ->
            val isUnitColumn = card.rows.any { existingRow -> existingRow.getOrNull(index) == "KRW" } && header in unitHeaders
            // A row shorter than the header list yields empty strings instead of failing.
            if (isUnitColumn) null else header to (row.getOrNull(index).orEmpty())
        }
    }
    // The fallback reads fixed positions: indexes 1–3 are values and index 4 is the unit. Index 0
    // is never shown. When a unit is set, a value not containing it (ignoring case) is hidden.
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
    // Only the second cell (index 1) is treated as money. This happens when the card's unit is KRW
    // or the row's third cell says KRW. For example, ["부가세", "120000", "KRW"] formats 120000 as
    // won.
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
    // Labels from card.columns always take priority. The 항목/값/단위 fallback applies only to
    // three-cell rows. Any other row gets 1-based labels, so index 3 becomes "값 4".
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
    // Drops a unit cell reading "KRW" only when its label is 단위, unit or Unit, because the amount
    // beside it already carries won formatting. Units other than KRW stay visible.
    return row.mapIndexed { index, value ->
        assistantFactTableFieldLabel(card, index, row) to
            assistantFactTableDisplayValue(card, index, value, row)
    }.filterNot { (label, value) -> value == "KRW" && label in setOf("단위", "unit", "Unit") }
}

/**
 * Unknown providers get a notice instead of an empty label.
 */
private fun assistantProviderLabel(provider: String): String = when (provider) {
    "TALKDOCU" -> "톡도큐 문서 답변"
    "DETERMINISTIC" -> "장부 조회"
    else -> "답변 출처 확인 필요"
}

/**
 * A value that assistantMoneyValue cannot parse shows a check-needed notice instead of the raw
 * text.
 */
private fun assistantKrw(
    value: String,
): String = assistantMoneyValue(value)?.let(::won) ?: "금액 확인 필요"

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
    AssistantChatMessageBubble(user = user, text = text, error = error)
}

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
        // The Row places this bubble at the start, and the smaller bottom-start corner sits on
        // that side.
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
                ProvideTextStyle(figmaText(24, 36)) {
                    AssistantMarkdown(
                        markdown = markdown,
                        modifier = Modifier.fillMaxWidth(),
                        onOpenUrl = onOpenUrl,
                        sources = sources,
                        onOpenCitations = onOpenCitations,
                    )
                }
                // The footer renders below the markdown inside the same padded column. It defaults
                // to nothing.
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
    question: String,
    clarification: AssistantClarification?,
    onSelect: (String) -> Unit,
) = Column(modifier) {
    AssistantClarificationContent(question, clarification?.options.orEmpty(), onSelect)
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AssistantClarificationContent(
    prompt: String?,
    options: List<String>,
    onClarification: (String) -> Unit,
) {
    // Nothing to ask: skip the divider as well.
    if (prompt == null && options.isEmpty()) return

    // The divider separates the clarification from whatever the caller placed above it. The early
    // return means it is drawn only when there is something to ask.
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
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (prompt != null) 8.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Duplicate option strings collapse to one button, kept at their first position. For
            // example, ["A","B","A"] gives A, B.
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
