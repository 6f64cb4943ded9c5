package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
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
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.LocalDataOnlyException
import com.valtavia.daybook.network.VatPreview
import com.valtavia.daybook.network.onelCreditErrorMessage
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong
import java.io.IOException
import java.time.LocalDate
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
private val assistantTimestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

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
