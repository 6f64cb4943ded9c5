/*
 * Renders the expenses page as one scrolling list built from the expense documents passed in and
 * the repository's evidence records. Two summaries are derived from that data and kept across
 * recompositions: a month-to-date one, whose rows fill the history list and whose count and amount
 * fill the evidence card, and a cumulative one for the ledger card. Write actions (add, reverse,
 * and actions from the detail view) go out through the open callback as SheetAction values, gated
 * by canWrite. Tapping a row stores it in local selected state, which shows LedgerActivityDetail
 * until it is dismissed or an action is chosen.
 */
package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.FigmaCard
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

/** Expenses use the one-list history treatment directly on the page surface. */
@Composable
fun RedesignedExpensesScreen(
    expenses: List<DocumentEntity>,
    repo: LedgerRepository,
    canWrite: Boolean,
    onReceiptOcr: () -> Unit,
    open: (SheetAction) -> Unit,
) {
    // The navigation object comes from a composition local and supplies the onEvidence handler
    // used by the evidence card's button.
    val navigation = LocalExtraScreenNavigation.current
    // Starts as an empty list until the repository flow emits, so the first frame summarizes
    // expenses without any evidence records.
    val evidenceRecords by repo.effectiveEvidenceRecords.collectAsState(initial = emptyList())
    var selected by remember { mutableStateOf<DocumentEntity?>(null) }
    // Read on every recomposition and used as a remember key below, so both summaries are
    // recomputed whenever the business date returns a different day.
    val today = currentBusinessDate()
    // Recomputed only when the expenses, the evidence records or the date change; otherwise the
    // cached summary is reused.
    val expenseSummary = remember(expenses, evidenceRecords, today) {
        monthToDateExpenseSummary(expenses, evidenceRecords, today)
    }
    // The history list shows only these summary rows, not the full expenses parameter.
    val unreviewed = expenseSummary.rows
    // Depends only on expenses and date, so evidence-record updates do not trigger a recompute
    // here.
    val cumulative = remember(expenses, today) { cumulativeExpenseSummary(expenses, today) }
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize().testTag("expenses-history-list"),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item {
            Text("비용", style = figmaText(32, 44, FontWeight.Bold))
        }
        item {
            // The detail line spans January 1 to today's month and day and appends the month's
            // unreviewed count; for example, on March 5 with 2 unreviewed rows it reads 1월 1일 ~ 3월
            // 5일 followed by 2건.
            CumulativeLedgerCard(
                summary = cumulative,
                sales = false,
                detail = "1월 1일 ~ ${today.monthValue}월 ${today.dayOfMonth}일 · 이번 달 증빙 확인 ${expenseSummary.unreviewedCount}건",
            )
        }
        item {
            FigmaCard(
                modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp).testTag("expense-evidence-card"),
                padding = 32.dp,
                color = Color(0xFFFFF4E5),
            ) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                // Holds the unreviewed count and amount. The end padding keeps a gap before the
                // button when FlowRow places both on one line; on narrow widths the button wraps
                // below.
                Column(Modifier.padding(end = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("증빙 확인 필요", color = textMuted, style = figmaText(22, 32, FontWeight.Medium))
                    Text(
                        "${expenseSummary.unreviewedCount}건 · ${overviewMoney(expenseSummary.unreviewedAmount)}",
                        color = Color(0xFF7A4100),
                        style = figmaText(40, 48, FontWeight.Bold),
                    )
                    Text("이번 달 기준 · 증빙을 확인해 주세요", color = textMuted, style = figmaText(18, 26))
                }
                // Does not depend on canWrite, so the evidence screen stays reachable for
                // read-only users.
                OutlinedButton(
                    onClick = navigation.onEvidence,
                    modifier = Modifier.align(Alignment.CenterVertically).heightIn(min = 64.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = Color(0xFF7A4100),
                    ),
                    border = BorderStroke(2.dp, Color(0xFF7A4100)),
                    contentPadding = PaddingValues(horizontal = 32.dp, vertical = 14.dp),
                ) { Text("조회", style = figmaText(22, 32, FontWeight.SemiBold)) }
                }
            }
        }
        item {
            // Disabled rather than hidden when canWrite is false, so the layout stays the same for
            // read-only users.
            Button(
                onClick = { open(SheetAction.Expense) },
                enabled = canWrite,
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                shape = RoundedCornerShape(999.dp),
            ) { Text("+ 비용 기록", style = figmaText(24, 36, FontWeight.SemiBold)) }
        }
        item { Text("비용 내역", style = figmaText(24, 36, FontWeight.Bold)) }
        // Keyed on the summary rows, so the empty state appears whenever no rows are present, even
        // if the expenses list itself is not empty.
        if (unreviewed.isEmpty()) {
            item { RedesignedEmptyState("아직 비용이 없습니다") }
        }
        // Rows are keyed by document id. Each row's evidence type comes from the first evidence
        // record whose documentId matches, falling back to the document's own evidenceType when
        // none matches.
        items(unreviewed, key = DocumentEntity::id) { expense ->
            val activity = expense.asLedgerActivity().copy(evidenceType = evidenceRecords.firstOrNull { it.documentId == expense.id }?.evidenceType?.name ?: expense.evidenceType.name)
            OverviewLedgerRow(activity, { selected = expense }, showIcon = true, showDate = true) {
                // The reverse button appears only for EXPENSE documents. It is enabled only when
                // writing is allowed and confirmedSeq is set, so unconfirmed expenses cannot be
                // reversed from here.
                if (expense.kind == DocumentKind.EXPENSE) OutlinedButton(
                    onClick = { open(SheetAction.ReverseExpense(expense)) },
                    enabled = canWrite && expense.confirmedSeq != null,
                    modifier = Modifier.heightIn(min = 56.dp), shape = RoundedCornerShape(999.dp),
                    contentPadding = PaddingValues(horizontal = 32.dp, vertical = 10.dp),
                    border = BorderStroke(1.dp, expenseRed), colors = ButtonDefaults.outlinedButtonColors(contentColor = expenseRed),
                ) { Text("취소", style = figmaText(18, 26, FontWeight.SemiBold)) }
            }
        }
        item {
            // The whole card is clickable with a button role, and a tap calls onReceiptOcr.
            FigmaCard(modifier = Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onReceiptOcr)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 32.dp).testTag("expense-recurring-link"),
                ) { Text("정기 자동 기록 관리", color = MaterialTheme.colorScheme.primary, style = figmaText(22, 32, FontWeight.SemiBold)); Text("→", color = MaterialTheme.colorScheme.primary, style = figmaText(22, 32, FontWeight.Bold)) }
            }
        }
    }
    // Rendered after the LazyColumn, so the detail composes whenever a row is selected and
    // disappears once selected is cleared.
    selected?.let { expense ->
        LedgerActivityDetail(
            activity = expense.asLedgerActivity(),
            document = expense,
            repo = repo,
            canWrite = canWrite,
            dismiss = { selected = null },
        ) { action ->
            selected = null
            // Selection is cleared first so the detail closes before the requested sheet action
            // opens.
            open(action)
        }
    }
}
