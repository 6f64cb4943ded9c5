package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.VatPreview
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.StatusPill
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val TaxDesignWarm = Color(0xFFF5F4F0)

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
                    title = "부가세 기본 차이 (참고)",
                    amount = vat.basicDifference,
                    subtitle = "${vat.periodStart} ~ ${vat.periodEnd} · 이 기기 장부 기준",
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
                    TaxCalculationRow("낼 부가세 기본 차이", vat.basicDifference, brandBlue, emphasized = true)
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
                            title = "확인이 필요한 장부",
                            subtitle = "${vat.unknownCount + vat.unreviewedExpenseCount}건" +
                                (unresolvedTotal?.let { " · ${readableWon(it)}" } ?: ""),
                            note = "세금 구분과 공제 증빙을 확인하면 참고값이 달라질 수 있어요.",
                            onClick = onReviewEvidence,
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
