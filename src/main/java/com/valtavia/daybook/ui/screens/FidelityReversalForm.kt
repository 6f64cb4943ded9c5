/*
 * Renders a reversal form for one ledger record chosen by a SheetAction: a card showing the
 * original amount, fields for the reversal amount, processing date and reason, and a red confirm
 * button. Pressing the button validates the input, then opens a modal dialog; confirming there
 * launches a coroutine that calls the matching LedgerRepository reverse method. Editing and saving
 * state flow back to the caller through onStateChange, and onDone fires only after a successful
 * save. A SubmissionGate and the saving flag keep a second submit from starting while one is
 * running.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.SubmissionGate
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.DateInputField
import com.valtavia.daybook.ui.components.UserFacingFlow
import com.valtavia.daybook.ui.components.dateInputDate
import com.valtavia.daybook.ui.components.readableWon
import com.valtavia.daybook.ui.components.userFacingFailure
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.outlineGray
import com.valtavia.daybook.ui.theme.textMuted
import com.valtavia.daybook.ui.theme.textStrong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Works only for the four Reverse actions; any other SheetAction shows a zero amount and a generic
 * label, and fails with IllegalStateException if confirmed, which is then shown through the error
 * line.
 */
@Composable
fun FidelityReversalForm(
    action: SheetAction,
    repo: LedgerRepository,
    onDone: () -> Unit,
    onStateChange: (Boolean, Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val gate = remember { SubmissionGate() }
    val focusManager = LocalFocusManager.current
    // For a collection reversal the amount comes from the record itself, so the amount field is
    // locked to it and it is the only case with a non-null fixed amount.
    val fixedAmount = (action as? SheetAction.ReverseCollection)?.collection?.amount
    val initialAmount = fixedAmount?.toString().orEmpty()
    // Remembered so the default date is read once per composition lifetime and the dirty check
    // below compares against a stable value.
    val initialDate = remember { currentBusinessDate().toString() }
    var amount by remember { mutableStateOf(initialAmount) }
    var date by remember { mutableStateOf(initialDate) }
    var why by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // True once any field differs from its starting value; for example, typing a reason into an
    // untouched form makes it dirty even though amount and date are unchanged.
    val dirty = amount != initialAmount || date != initialDate || why.isNotEmpty()
    // Runs after every successful composition, so the caller always sees the latest dirty and
    // saving values without a separate listener per field.
    SideEffect { onStateChange(dirty, saving) }
    val originalAmount = when (action) {
        is SheetAction.ReverseSale -> action.document.grossAmount
        is SheetAction.ReverseExpense -> action.document.grossAmount
        is SheetAction.ReverseOpening -> action.opening.originalAmount
        is SheetAction.ReverseCollection -> action.collection.amount
        else -> 0L
    }
    val memo = when (action) {
        is SheetAction.ReverseSale -> action.document.memo.ifBlank { "판매 기록" }
        is SheetAction.ReverseExpense -> action.document.memo.ifBlank { "지출 기록" }
        is SheetAction.ReverseOpening -> "기초 외상"
        is SheetAction.ReverseCollection -> "받은 돈"
        else -> "장부 기록"
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = androidx.compose.ui.graphics.Color.White,
            shadowElevation = 2.dp,
            border = BorderStroke(1.dp, outlineGray),
        ) {
            Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Text("$memo · 원래 기록", color = textMuted, style = figmaText(22, 32, FontWeight.Medium))
                Text(readableWon(originalAmount), color = textStrong, style = figmaText(40, 48, FontWeight.Bold))
                Text(
                    "원기록은 삭제하지 않고 취소·환급 이력을 추가합니다.",
                    color = expenseRed,
                    style = figmaText(18, 26),
                )
                OutlinedTextField(
                    value = amount,
                    onValueChange = { if (fixedAmount == null) amount = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
                    enabled = fixedAmount == null && !saving,
                    textStyle = figmaText(20, 30),
                    label = { Text("실제 환급·취소 금액") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                DateInputField(
                    value = date,
                    onValueChange = { date = it },
                    label = "처리일",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                )
                OutlinedTextField(
                    value = why,
                    onValueChange = { why = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving,
                    textStyle = figmaText(20, 30),
                    label = { Text("취소 사유") },
                    minLines = 2,
                    shape = RoundedCornerShape(14.dp),
                )
                // Shows both validation messages from the button and the user-facing failure text
                // produced when the repository call throws.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = figmaText(18, 26, FontWeight.Medium)) }
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Below 520 dp of available width the button uses a 56 dp minimum height instead of 96
            // dp.
            val compact = maxWidth < 520.dp
            Button(
                onClick = {
                    val parsed = amount.toLongOrNull()
                    when {
                        // Rejects empty input, values that overflow Long, zero and anything above
                        // 999,999,999,999; for instance "0" parses to 0, falls outside the range
                        // and sets the amount message.
                        parsed == null || parsed !in 1..999_999_999_999L -> error = "취소 금액을 확인해 주세요."
                        why.isBlank() -> error = "취소 사유를 입력해 주세요."
                        else -> {
                            // Focus is cleared before the dialog opens so the keyboard closes; the
                            // dialog is only reachable through this branch, which is why later
                            // code can require a parsed amount.
                            error = null; focusManager.clearFocus(force = true); confirming = true
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = if (compact) 56.dp else 96.dp),
                enabled = !saving && date.dateInputDate() != null,
                shape = RoundedCornerShape(100.dp),
                colors = ButtonDefaults.buttonColors(containerColor = expenseRed),
            ) { Text("취소·환급 확인") }
        }
    }
    // The dialog cannot be dismissed by an outside tap or back press while saving is true, so the
    // running save keeps its UI until it finishes.
    if (confirming) Dialog(
        onDismissRequest = { if (!saving) confirming = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0x8C121A2B)).padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier.widthIn(max = 800.dp).fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = androidx.compose.ui.graphics.Color.White,
                shadowElevation = 10.dp,
            ) {
                Column(Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("이 기록을 취소·환급할까요?", color = textStrong, style = figmaText(32, 40, FontWeight.Bold))
                    // requireNotNull depends on the button having already checked that the amount
                    // parses.
                    Text(
                        "$memo · ${readableWon(requireNotNull(amount.toLongOrNull()))} · $date",
                        color = textStrong,
                        style = figmaText(22, 32, FontWeight.Bold),
                    )
                    Text(
                        "원기록은 보존되고 취소·환급 이력이 새로 남습니다.",
                        color = expenseRed,
                        style = figmaText(20, 30, FontWeight.Medium),
                    )
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        OutlinedButton(
                            onClick = { confirming = false },
                            enabled = !saving,
                            modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                            shape = RoundedCornerShape(100.dp),
                            border = BorderStroke(1.dp, textMuted),
                        ) { Text("닫기") }
                        OutlinedButton(
                            onClick = { if (gate.tryStart()) {
                                // The parent is told about the save immediately, ahead of the next
                                // SideEffect, and the button stays inert while gate.tryStart()
                                // returns false.
                                saving = true; onStateChange(dirty, true)
                                scope.launch {
                                    try {
                                        val parsed = requireNotNull(amount.toLongOrNull())
                                        // The collection reversal passes no amount, since its
                                        // amount is taken from the collection record rather than
                                        // the form.
                                        when (action) {
                                            is SheetAction.ReverseSale -> repo.reverseSale(action.document, parsed, date, why)
                                            is SheetAction.ReverseExpense -> repo.reverseExpense(action.document, parsed, date, why)
                                            is SheetAction.ReverseOpening -> repo.reverseOpening(action.opening, parsed, date, why)
                                            is SheetAction.ReverseCollection -> repo.reverseCollection(action.collection, date, why)
                                            else -> throw IllegalStateException("지원하지 않는 취소 작업")
                                        }
                                        // The dialog closes before onDone so the success path
                                        // leaves no open confirmation behind.
                                        confirming = false; onDone()
                                    } catch (exception: CancellationException) { throw exception }
                                    catch (exception: Exception) {
                                        // On failure the dialog closes and the form stays open
                                        // with its values, so the user can read the error and
                                        // retry.
                                        confirming = false
                                        error = userFacingFailure(UserFacingFlow.LEDGER_SAVE, exception)
                                    } finally {
                                        // Runs on success, failure and cancellation alike, so
                                        // saving is cleared, the parent is updated and
                                        // gate.finish() pairs with every successful tryStart.
                                        saving = false; onStateChange(dirty, false); gate.finish()
                                    }
                                }
                            } },
                            enabled = !saving,
                            modifier = Modifier.weight(1f).heightIn(min = 80.dp),
                            shape = RoundedCornerShape(100.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = expenseRed),
                            border = BorderStroke(1.dp, expenseRed),
                        ) { Text(if (saving) "처리 중…" else "취소·환급 확정", style = figmaText(22, 32, FontWeight.Bold)) }
                    }
                }
            }
        }
    }
}
