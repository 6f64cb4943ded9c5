package com.valtavia.daybook.ui.screens

import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.EffectiveDocumentEvidence
import com.valtavia.daybook.data.EvidenceReviewStatus
import com.valtavia.daybook.data.currentBusinessDate
import java.time.LocalDate

internal fun monthToDateExpenseSummary(
    documents: List<DocumentEntity>,
    evidence: List<EffectiveDocumentEvidence>,
    today: LocalDate = currentBusinessDate(),
): MonthToDateExpenseSummary {
    val range = salesDateRange(SalesPeriod.MONTH, today)
    val rows = documents.ledgerDocumentsInRange(
        DocumentKind.EXPENSE,
        DocumentKind.EXPENSE_REVERSAL,
        range.start,
        range.end,
    )
    val total = checkedDocumentNet(
        rows,
        DocumentKind.EXPENSE,
        DocumentKind.EXPENSE_REVERSAL,
    )
    val reviewedDocumentIds = evidence
        .filter { it.reviewStatus == EvidenceReviewStatus.REVIEWED }
        .map { it.documentId }
        .toSet()
    // Expenses without reviewed evidence, skipping those fully offset by reversals
    val unreviewed = rows.filter {
        it.kind == DocumentKind.EXPENSE &&
            it.id !in reviewedDocumentIds &&
            unreviewedRemainingAmount(it, rows).let { amount -> amount == null || amount > 0L }
    }
    val unreviewedAmount = unreviewed.map { unreviewedRemainingAmount(it, rows) }.let { amounts ->
        if (amounts.any { it == null }) {
            null
        } else {
            checkedMoneySum(amounts.filterNotNull())
        }
    }
    return MonthToDateExpenseSummary(
        rows = rows,
        total = total,
        unreviewedCount = unreviewed.size,
        monthStart = range.start,
        throughDate = range.end,
        unreviewedAmount = unreviewedAmount,
    )
}

private fun unreviewedRemainingAmount(
    document: DocumentEntity,
    monthRows: List<DocumentEntity>,
): Long? = checkedDocumentNet(
    listOf(document) +
        monthRows.filter {
            it.kind == DocumentKind.EXPENSE_REVERSAL &&
                it.originalDocumentId == document.id
        },
    DocumentKind.EXPENSE,
    DocumentKind.EXPENSE_REVERSAL,
)
