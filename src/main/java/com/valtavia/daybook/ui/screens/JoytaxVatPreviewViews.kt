package com.valtavia.daybook.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.AppCard
import com.valtavia.daybook.ui.components.FigmaFilterChip
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted
import org.json.JSONObject

/**
 * The JoyTAX VAT preview page: period, business type and previous-year supply, the reference
 * payable from the device ledger, and links to evidence review, the filing-form calculator and the
 * income-tax calculator.
 */
@Composable
internal fun JoytaxVatPreviewWorkspace(
    api: DaybookApi,
    onEvidence: () -> Unit,
    onOpenFilingDrafts: () -> Unit,
    onOpenLedger: () -> Unit,
    state: JoytaxVatPreviewState = rememberJoytaxVatPreviewState(api),
) {
    val context = LocalContext.current
    // Shown again: an automatic period that no longer holds today moves forward and is recalculated.
    LaunchedEffect(state) { state.onWorkspaceVisible() }
    LazyColumn(
        Modifier.fillMaxSize().widthIn(max = 1000.dp).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("부가세 미리보기", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // Styled with expenseRed and SemiBold so the not-filed disclaimer stands out under the
                // title.
                Text("JoyTAX 원본 계산 흐름 기준 · 참고용 · 국세청 미제출", color = expenseRed, fontWeight = FontWeight.SemiBold)
                Text("장부 분류와 입력 설정으로 계산한 참고값이며 홈택스 신고·납부가 아닙니다.", color = textMuted, fontSize = 13.sp)
            }
        }
        if (!state.initialized) {
            item { PreviewStatusCard("기기 장부와 저장된 설정을 불러오는 중입니다.", false) }
            return@LazyColumn
        }
        item { VatPreviewInputs(state) }
        state.message?.let { message -> item { PreviewStatusCard(message, state.result == null) } }
        val result = state.result
        when {
            state.busyOperation == "LOAD" -> item { PreviewStatusCard("선택한 기간의 장부를 계산하는 중입니다.", false) }
            result != null -> item { VatPreviewResult(state, result) }
            state.inputError == null -> item { PreviewStatusCard("새로고침하면 현재 입력과 장부로 참고값을 계산합니다.", false) }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onEvidence, Modifier.heightIn(min = 48.dp)) { Text("증빙 검토로 이동") }
                // Holds the context and state so share can run later, at click time.
                Button(onClick = { share(context, state) }, Modifier.heightIn(min = 48.dp), enabled = state.canShare) { Text("가족에게 공유") }
                OutlinedButton(onClick = onOpenFilingDrafts, Modifier.heightIn(min = 48.dp)) { Text("신고서 계산기") }
                OutlinedButton(onClick = onOpenLedger, Modifier.heightIn(min = 48.dp)) { Text("종합소득세 계산기") }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun VatPreviewInputs(state: JoytaxVatPreviewState) = AppCard(Modifier.fillMaxWidth()) {
    Text("계산 기간", style = figmaText(20, 30, FontWeight.Bold))
    FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        vatPeriodPresets(state.currentToday).forEach { preset ->
            FigmaFilterChip(
                selected = state.periodStart == preset.start && state.periodEnd == preset.end,
                onClick = { state.selectPreset(preset.start, preset.end) },
                label = { Text(preset.label) },
            )
        }
    }
    AdaptiveRow(Modifier.padding(top = 8.dp), spacing = 12.dp) { fieldModifier ->
        // Both date fields pass the raw text to the state unchanged, with no parsing here.
        OutlinedTextField(
            state.periodStart,
            { value -> state.updatePeriodStart(value) },
            fieldModifier,
            enabled = !state.busy,
            singleLine = true,
            label = { Text("기간 시작") },
        )
        OutlinedTextField(
            state.periodEnd,
            { value -> state.updatePeriodEnd(value) },
            fieldModifier,
            enabled = !state.busy,
            singleLine = true,
            label = { Text("기간 종료") },
        )
    }
    joytaxVatFilingGuide(state.periodStart, state.periodEnd, state.currentToday)?.let { guide ->
        Text("신고 기간 참고: ${guide.dueLabel} (공휴일 조정 미반영)", Modifier.padding(top = 6.dp), color = textMuted, style = figmaText(16, 24))
    }
    Text("사업자 구분", Modifier.padding(top = 12.dp), style = figmaText(18, 26, FontWeight.Bold))
    FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        JoytaxVatBusinessType.entries.forEach { type ->
            FigmaFilterChip(state.businessType == type, { state.selectBusinessType(type) }, { Text(type.wire) })
        }
    }
    // The raw text goes to the state unchanged; leaving the field normalises it.
    OutlinedTextField(
        state.previousYearSupply,
        { value -> state.updatePreviousYearSupply(value) },
        Modifier.fillMaxWidth().padding(top = 8.dp).onFocusChanged { if (!it.isFocused) state.normalizePreviousYearSupply() },
        enabled = !state.busy,
        singleLine = true,
        label = { Text("직전연도 공급가액") },
        suffix = { Text("원") },
        // Negative values are accepted, so input checks should not reject them silently.
        supportingText = {
            Text("원본 기본값은 개인·0원입니다. 원본 비교용 음수도 허용하지만 실제 사업자 유형·공급가액과 공제 자격은 직접 확인해야 합니다.")
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    state.inputError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    Text(
        when {
            state.draftSaving -> "설정 저장 중…"
            state.draftSaveError != null -> state.draftSaveError.orEmpty()
            state.draftSaved -> "설정을 저장했습니다."
            else -> ""
        },
        color = if (state.draftSaveError != null) MaterialTheme.colorScheme.error else textMuted,
        style = figmaText(14, 20),
    )
    Button(onClick = { state.refresh() }, Modifier.padding(top = 8.dp).heightIn(min = 48.dp), enabled = !state.busy) { Text("새로고침") }
}

@Composable
private fun VatPreviewResult(state: JoytaxVatPreviewState, root: JSONObject) = AppCard(Modifier.fillMaxWidth()) {
    val calculation = root.getJSONObject("calculation")
    Text("${state.periodStart} ~ ${state.periodEnd} · 이 기기 장부 기준", color = textMuted, style = figmaText(16, 24))
    Text("최종 참고액", Modifier.padding(top = 8.dp), style = figmaText(20, 30, FontWeight.Bold))
    Text(wonText(previewMoney(calculation, "payable_after")), color = brandBlue, style = figmaText(36, 44, FontWeight.Bold))
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
    listOf(
        "판 돈(공급가액)" to previewMoney(calculation, "sale_supply"),
        "매출세액" to previewMoney(calculation, "sale_tax"),
        "매입세액" to previewMoney(calculation, "buy_tax"),
        "공제 전 부가세" to previewMoney(calculation, "payable"),
        "가능 공제 합계" to previewMoney(calculation, "total_credit"),
        "실제 반영 공제" to previewAppliedCredit(calculation),
    ).forEach { (label, amount) ->
        AdaptiveRow(Modifier, 8.dp) { rowModifier ->
            Text(label, rowModifier, color = textMuted)
            Text(wonText(amount), rowModifier, fontWeight = FontWeight.Bold)
        }
    }
    if (root.optInt("unknown_count") > 0 || root.optInt("unreviewed_expense_count") > 0) {
        Text(
            "확인 필요: 세금 구분 미확인 ${root.optInt("unknown_count")}건 · ${wonText(previewMoney(root, "unknown_gross_amount"))}, " +
                "매입세액 공제 검토 전 ${root.optInt("unreviewed_expense_count")}건 · ${wonText(previewMoney(root, "unreviewed_expense_gross_amount"))}",
            Modifier.padding(top = 8.dp),
            color = expenseRed,
        )
    }
    val warnings = root.optJSONArray("calculation_warnings")
    for (index in 0 until (warnings?.length() ?: 0)) {
        Text("• ${warnings?.optString(index)}", Modifier.padding(top = 4.dp), color = textMuted, style = figmaText(14, 20))
    }
    Text("자료 기준: ${previewKst(root.optString("data_as_of", "-"))}", Modifier.padding(top = 8.dp), color = textMuted, style = figmaText(14, 20))
}

/** A status line of the preview; error messages are shown in the error colour. */
@Composable
internal fun PreviewStatusCard(message: String, error: Boolean) = AppCard(Modifier.fillMaxWidth()) {
    Text(message, color = if (error) MaterialTheme.colorScheme.error else textMuted, style = figmaText(18, 26))
}

/** Shares the preview text through the share sheet; a failure to start is shown on the state. */
internal fun share(context: Context, state: JoytaxVatPreviewState) {
    runCatching {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, state.shareText())
        }
        context.startActivity(Intent.createChooser(intent, "부가세 예상 공유"))
    }.onFailure { state.reportUiError("공유", it) }
}
