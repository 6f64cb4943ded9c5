package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.network.DaybookApi
import com.valtavia.daybook.network.IncomeLedgerInput
import com.valtavia.daybook.network.IncomeTaxableBaseCandidate
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.displaySp
import com.valtavia.daybook.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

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
    confirmedCalculationSignature: MutableState<Boolean?>,
    confirmedResultSignature: MutableState<Boolean?>,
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
            requestTaxCalculation(candidate, scope, loading, confirmedBased, confirmedResultSignature, api, confirmedCalculationSignature)
        },
        enabled = !loading.value && confirmedBased.value && candidate != null,
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(if (loading.value) "계산 중…" else "기본세율 참고 계산")
    }
}
