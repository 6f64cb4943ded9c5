/*
 * Builds a form that records a cancellation or refund against an existing sale, expense, opening
 * balance or collection, without deleting the original entry. The user enters an amount, a
 * processing date and a reason, and the review button validates them and opens a confirmation
 * dialog. Confirming launches a coroutine that calls the repository method matching the action.
 * Local Compose state is shared by the form and the dialog, and `saving` locks the inputs and
 * buttons while a submission runs. The parent is told through `onStateChange` whether the form has
 * edits and whether it is saving.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SubmissionGate
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.DateInputField
import com.valtavia.daybook.ui.components.dateInputDate
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.components.userFacingFailure
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * `onDone` runs only after the repository call returns without throwing. `onStateChange` receives
 * `dirty` first and `saving` second.
 */
@Composable
fun RedesignedReversalForm(
    action: SheetAction,
    repo: LedgerRepository,
    onDone: () -> Unit,
    onStateChange: (dirty: Boolean, saving: Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val gate = remember { SubmissionGate() }
    // Only a collection reversal has a fixed amount. For that action the amount field is prefilled
    // and locked, and the amount is not passed to the repository.
    val fixedAmount = (action as? SheetAction.ReverseCollection)?.collection?.amount
    val initialAmount = fixedAmount?.toString().orEmpty()
    // The business date is remembered, so later recompositions keep comparing against the same
    // starting date.
    val initialDate = remember { currentBusinessDate().toString() }
    var amount by remember { mutableStateOf(initialAmount) }
    var date by remember { mutableStateOf(initialDate) }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // `dirty` compares the fields with their starting values, so clearing an edit back to its
    // start makes it false again.
    val dirty = amount != initialAmount || date != initialDate || reason.isNotEmpty()

    // `SideEffect` runs after each successful recomposition, so the parent sees the latest flags
    // without a separate callback per field.
    SideEffect { onStateChange(dirty, saving) }

    // Any action outside the four reversal kinds shows 0 here.
    val originalAmount = when (action) {
        is SheetAction.ReverseSale -> action.document.grossAmount
        is SheetAction.ReverseExpense -> action.document.grossAmount
        is SheetAction.ReverseOpening -> action.opening.originalAmount
        is SheetAction.ReverseCollection -> fixedAmount ?: 0L
        else -> 0L
    }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        OverviewMetric("원래 기록 금액", originalAmount, textStrong)
        Text("원기록은 삭제하지 않고 취소·환급 이력을 추가합니다.", color = textMuted)
        OutlinedTextField(
            value = amount,
            onValueChange = { if (fixedAmount == null) amount = it.filter(Char::isDigit) },
            label = { Text("취소할 금액") },
            enabled = fixedAmount == null && !saving,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        DateInputField(date, { date = it }, "처리일", Modifier.fillMaxWidth(), !saving)
        OutlinedTextField(
            value = reason,
            onValueChange = { reason = it.take(500) },
            label = { Text("취소 사유") },
            enabled = !saving,
            modifier = Modifier.fillMaxWidth(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button stays disabled until `dateInputDate()` parses the date text, so the date is
        // not checked in the handler.
        Button(
            onClick = {
                val value = amount.toLongOrNull()
                error = when {
                    // An empty field gives null and "0" falls outside the range, so both show the
                    // amount message. The amount is checked before the reason, so only one message
                    // appears at a time.
                    value == null || value !in 1..999_999_999_999L -> "취소 금액을 확인해 주세요."
                    reason.isBlank() -> "취소 사유를 입력해 주세요."
                    else -> null
                }
                if (error == null) confirming = true
            },
            enabled = !saving && date.dateInputDate() != null,
            colors = ButtonDefaults.buttonColors(containerColor = expenseRed),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        ) { Text("검토하기") }
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { if (!saving) confirming = false },
            title = { Text("최종 확인") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The amount shown is re-parsed from the same text that passed validation.
                    Text(
                        readableWon(requireNotNull(amount.toLongOrNull())),
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text("처리일 $date")
                    Text("사유: $reason")
                    Text("장부에 변경 이력이 남습니다. 확정 전 금액과 실제 환급 여부를 확인해 주세요.")
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // Ignore repeated taps while a submission is still running.
                        if (!gate.tryStart()) return@Button
                        saving = true
                        onStateChange(dirty, true)
                        scope.launch {
                            try {
                                val value = requireNotNull(amount.toLongOrNull())
                                // The chosen repository method must return normally for the dialog
                                // to close. An unsupported action throws here and is handled by
                                // the generic catch below.
                                when (action) {
                                    is SheetAction.ReverseSale -> repo.reverseSale(
                                        action.document,
                                        value,
                                        date,
                                        reason,
                                    )

                                    is SheetAction.ReverseExpense -> repo.reverseExpense(
                                        action.document,
                                        value,
                                        date,
                                        reason,
                                    )

                                    is SheetAction.ReverseOpening -> repo.reverseOpening(
                                        action.opening,
                                        value,
                                        date,
                                        reason,
                                    )

                                    is SheetAction.ReverseCollection -> repo.reverseCollection(
                                        action.collection,
                                        date,
                                        reason,
                                    )

                                    else -> throw IllegalStateException("지원하지 않는 취소 작업")
                                }
                                // The dialog is closed before `onDone`, so the parent takes over
                                // with no dialog still showing.
                                confirming = false
                                onDone()
                            } catch (source: CancellationException) {
                                // Cancellation is rethrown, so a cancelled scope is not shown as a
                                // save failure. The `finally` block still runs.
                                throw source
                            } catch (source: Exception) {
                                // On failure the dialog closes and the message appears in the form
                                // above the review button, with all inputs kept for another try.
                                confirming = false
                                error = userFacingFailure(UserFacingFlow.LEDGER_SAVE, source)
                            } finally {
                                // Resetting in `finally` unlocks the form after success, failure
                                // or cancellation alike.
                                saving = false
                                onStateChange(dirty, false)
                                // The gate is released last, so no new submission can start before
                                // `saving` is cleared.
                                gate.finish()
                            }
                        }
                    },
                    enabled = !saving,
                    colors = ButtonDefaults.buttonColors(containerColor = expenseRed),
                ) { Text(if (saving) "처리 중…" else "취소·환급 확정") }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirming = false }, enabled = !saving) {
                    Text("검토로 돌아가기")
                }
            },
        )
    }
}
