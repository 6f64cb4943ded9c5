package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerRepository
import com.valtavia.daybook.data.LedgerSummary
import com.valtavia.daybook.data.currentBusinessDate
import com.valtavia.daybook.ui.components.AdaptiveRow
import com.valtavia.daybook.ui.components.FigmaPill
import com.valtavia.daybook.ui.components.figmaPagePadding
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textStrong

/**
 * Page.SALES: sales since January 1, today's takings and the sales of the chosen period, each
 * with its detail and 반품·환불. Collected credit is not sales again.
 */
@Composable
fun SalesScreen(
    summary: LedgerSummary,
    sales: List<DocumentEntity>,
    repo: LedgerRepository,
    canWrite: Boolean,
    open: (SheetAction) -> Unit,
) {
    val today = currentBusinessDate()
    var period by remember { mutableStateOf(SalesPeriod.TODAY) }
    val detail = remember { mutableStateOf<DocumentEntity?>(null) }
    val cumulative = remember(sales, today) { cumulativeSalesSummary(sales, today) }
    val range = salesDateRange(period, today)
    val rows = sales.ledgerDocumentsInRange(DocumentKind.SALE, DocumentKind.SALE_REVERSAL, range.start, range.end)
    LazyColumn(
        modifier = Modifier.widthIn(max = 1000.dp).fillMaxSize().testTag("sales-history-list"),
        contentPadding = figmaPagePadding,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        item(content = ComposableSingletonsFidelitySalesScreenKt.salesHeaderItem)
        item { CumulativeLedgerCard(cumulative, sales = true, detail = cumulativeSalesDetail(cumulative)) }
        item {
            AdaptiveRow(spacing = 16.dp) { metricModifier ->
                OverviewMetric("오늘 판 돈", summary.sales, brandBlue, metricModifier)
                OverviewMetric("오늘 받은 돈", summary.receipts, textStrong, metricModifier)
            }
        }
        item {
            Button(
                onClick = { open(SheetAction.Sale) },
                enabled = canWrite,
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                shape = RoundedCornerShape(999.dp),
            ) { Text("+ 판매 기록", style = figmaText(24, 36, FontWeight.SemiBold)) }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SalesPeriod.entries.forEach { option ->
                    FigmaPill(option.label, { period = option }, selected = option == period)
                }
            }
        }
        if (rows.isEmpty()) item(content = ComposableSingletonsFidelitySalesScreenKt.emptySalesItem)
        items(rows, key = DocumentEntity::id) { document ->
            // A tap opens the record's detail; only sale rows carry 반품·환불.
            var actionsVisible by
                remember(document.id) { mutableStateOf(false) }
            OverviewLedgerRow(
                activity = document.asLedgerActivity(),
                onClick = {
                    if (repo != null) {
                        detail.value = document
                    } else {
                        actionsVisible = !actionsVisible
                    }
                },
                showIcon = true,
                showDate = true,
            ) {
                // Only sale rows get the action button, and only while expanded.
                if (actionsVisible && document.kind == DocumentKind.SALE) {
                    TextButton(
                        onClick = { open(SheetAction.ReverseSale(document)) },
                        enabled = canWrite && document.confirmedSeq != null,
                    ) {
                        Text(
                            if (document.confirmedSeq == null) {
                                "\uB3D9\uAE30\uD654 \uD6C4 \uD658\uBD88 \uAC00\uB2A5"
                            } else {
                                "\uBC18\uD488\u00B7\uD658\uBD88"
                            },
                            style = figmaText(18, 26, FontWeight.Bold),
                        )
                    }
                }
            }
        }
    }
    // The detail is drawn over the list; an action chosen there closes it before the sheet opens.
    detail.value?.let { document ->
        LedgerActivityDetail(document.asLedgerActivity(), document, repo, canWrite, { detail.value = null }) { action ->
            detail.value = null
            open(action)
        }
    }
}
