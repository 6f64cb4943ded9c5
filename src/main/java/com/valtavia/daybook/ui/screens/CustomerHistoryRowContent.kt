package com.valtavia.daybook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerActivity
import com.valtavia.daybook.network.PaymentRequestEventInfo
import com.valtavia.daybook.ui.theme.appBackground
import com.valtavia.daybook.ui.theme.brandBlue
import com.valtavia.daybook.ui.theme.expenseRed
import com.valtavia.daybook.ui.theme.figmaText
import com.valtavia.daybook.ui.theme.textMuted

// Card content of one customer history entry: either a ledger activity or a payment request event.
@Composable
private fun ColumnScope.CustomerHistoryRowContent(
    row: LedgerActivity?,
    event: PaymentRequestEventInfo?,
    evidenceByDocument: Map<String, EffectiveDocumentEvidence>
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null row the membership test is false, so event entries count as neither
        // receivable nor reversal.
        val isReceivableActivity = row?.type in setOf("RECEIVABLE_COLLECTION", "COLLECTION_REVERSAL")
        // COLLECTION_REVERSAL is in both sets, which the title and sign logic below rely on.
        val isReversalActivity = row?.type in setOf("SALE_REVERSAL", "COLLECTION_REVERSAL", "OPENING_REVERSAL")
        Surface(
            Modifier.size(48.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(
                if (event != null) 0xFFE9EAEE else if (isReceivableActivity) 0xFFE6F4EA else 0xFFFDECEA
            )
        ) {
            CustomerHistoryRowIcon(
                event = event,
                isReceivableActivity = isReceivableActivity,
                isReversalActivity = isReversalActivity
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            val title = if (event != null) {
                "기존 방식 · 문자 앱 열림"
            } else {
                // Callers must pass a non-null row whenever event is null; otherwise this throws.
                val row = row!!
                val base = if (isReceivableActivity) {
                    if (isReversalActivity) "받은 돈 취소" else "받은 돈"
                } else {
                    activityLabel(row.type)
                }
                "$base · ${row.memo}"
            }
            Text(
                title,
                style = figmaText(22, 30, FontWeight.Bold)
            )
            // Event date if known, otherwise the business date plus the effective evidence label.
            val date = event?.let { overviewDate(it.createdAt.take(10)) } ?: run {
                row!!
                // The label is dropped when no evidence type is known or its name is not an
                // EvidenceType constant, since valueOf then throws and runCatching yields null.
                // Document evidence, looked up by id without the "D:" prefix, takes priority over
                // the row's own type.
                listOfNotNull(
                    overviewDate(row.businessDate),
                    (evidenceByDocument[row.id.removePrefix("D:")]?.evidenceType?.name ?: row.evidenceType)
                        ?.let { runCatching { evidenceLabel(EvidenceType.valueOf(it)) }.getOrNull() }
                ).joinToString(" · ")
            }
            Text(date, color = textMuted, style = figmaText(18, 26))
        }
        if (row != null) {
            // Sign: RECEIVABLE_COLLECTION gives "- ", COLLECTION_REVERSAL "+ " (true xor true),
            // SALE_REVERSAL "- ", and a sale "+ ".
            Text(
                "${if (isReceivableActivity xor isReversalActivity) "- " else "+ "}${overviewMoney(row.amount)}",
                color = if (isReceivableActivity) brandBlue else expenseRed,
                style = figmaText(30, 38, FontWeight.Bold)
            )
        } else {
            // Entries without a row show a progress indicator in place of an amount.
            Surface(shape = RoundedCornerShape(8.dp), color = appBackground) {
                CircularProgressIndicator(Modifier.padding(9.dp).size(22.dp), strokeWidth = 3.dp)
            }
        }
    }
}
