/*
 * Builds year, month, previous-month and daily totals for sales or expenses from a list of
 * documents. The two summary entry points pick a kind pair and delegate to
 * cumulativeLedgerSummary. It parses and filters documents once into DatedDocument values, then
 * slices them into inclusive date windows with cumulativeLedgerRows. Each window's net comes from
 * checkedDocumentNet, where originals add and reversals subtract, and a null net marks a total
 * that could not be computed.
 */
@file:JvmName("CumulativeLedgerSummaryKt")

package com.valtavia.daybook.ui.screens

import androidx.annotation.VisibleForTesting
import com.valtavia.daybook.data.DocumentEntity
import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.currentBusinessDate

import java.time.LocalDate

@VisibleForTesting
internal fun cumulativeSalesSummary(
    documents: List<DocumentEntity>,
    today: LocalDate = currentBusinessDate(),
): CumulativeLedgerSummary = cumulativeLedgerSummary(
    documents = documents,
    today = today,
    kinds = salesAggregateKinds,
)

@VisibleForTesting
internal fun cumulativeExpenseSummary(
    documents: List<DocumentEntity>,
    today: LocalDate = currentBusinessDate(),
): CumulativeLedgerSummary = cumulativeLedgerSummary(
    documents = documents,
    today = today,
    kinds = expenseAggregateKinds,
)

/**
 * Keeps only documents of the two kinds whose businessDate parses as an ISO date within start..end
 * inclusive; rows with an unparseable date are dropped rather than failing.
 */
@VisibleForTesting
internal fun ledgerDocumentsInRange(
    documents: List<DocumentEntity>,
    originalKind: DocumentKind,
    reversalKind: DocumentKind,
    start: LocalDate,
    end: LocalDate,
): List<DocumentEntity> = documents.filter { document ->
    if (document.kind != originalKind && document.kind != reversalKind) return@filter false
    val businessDate = runCatching { LocalDate.parse(document.businessDate) }.getOrNull()
    businessDate != null && !businessDate.isBefore(start) && !businessDate.isAfter(end)
}

/**
 * Originals count their gross amount, reversals its negation, and other kinds are skipped; for
 * example, a 500 sale and a 200 reversal give contributions 500 and -200 before checkedMoneySum.
 */
@VisibleForTesting
internal fun checkedDocumentNet(
    documents: List<DocumentEntity>,
    originalKind: DocumentKind,
    reversalKind: DocumentKind,
): Long? = documents.mapNotNull { document ->
    when (document.kind) {
        originalKind -> document.grossAmount
        // negateExact throws for Long.MIN_VALUE, which runCatching turns into null.
        reversalKind -> runCatching { Math.negateExact(document.grossAmount) }.getOrNull()
        else -> null
    }.also { contribution ->
        // A reversal whose amount cannot be negated makes the whole net unknown.
        if (document.kind == reversalKind && contribution == null) return null
    }
}.checkedMoneySum()

private data class DatedDocument(
    val document: DocumentEntity,
    val date: LocalDate,
)

private fun cumulativeLedgerSummary(
    documents: List<DocumentEntity>,
    today: LocalDate,
    kinds: LedgerAggregateKinds,
): CumulativeLedgerSummary {
    // Parsing and kind filtering happen once here; documents dated after today are excluded so no
    // window counts them.
    val datedDocuments = documents.mapNotNull { document ->
        if (document.kind != kinds.original && document.kind != kinds.reversal) return@mapNotNull null
        val date = runCatching { LocalDate.parse(document.businessDate) }.getOrNull()
            ?: return@mapNotNull null
        if (date.isAfter(today)) null else DatedDocument(document, date)
    }
    val monthStart = today.withDayOfMonth(1)
    // If today is the 15th, monthToDate spans the 1st to the 15th, and previousMonth runs from the
    // first to the last day of the prior month.
    val previousMonthStart = monthStart.minusMonths(1)
    val previousMonthEnd = monthStart.minusDays(1)
    // todayCount counts reversals as well as originals, since it is the size of the raw row list.
    val todayRows = cumulativeLedgerRows(datedDocuments, today, today)
    val todayTotal = checkedDocumentNet(todayRows, kinds.original, kinds.reversal)
    val yesterdayTotal = cumulativeLedgerNet(kinds, datedDocuments, today.minusDays(1), today.minusDays(1))
    return CumulativeLedgerSummary(
        yearToDate = cumulativeLedgerNet(kinds, datedDocuments, today.withDayOfYear(1), today),
        monthToDate = cumulativeLedgerNet(kinds, datedDocuments, monthStart, today),
        previousMonth = cumulativeLedgerNet(kinds, datedDocuments, previousMonthStart, previousMonthEnd),
        todayTotal = todayTotal,
        todayCount = todayRows.size,
        changeFromYesterday = checkedMoneyDifference(todayTotal, yesterdayTotal),
        throughDate = today,
    )
}

private fun cumulativeLedgerRows(
    datedDocuments: List<DatedDocument>,
    start: LocalDate,
    end: LocalDate,
): List<DocumentEntity> = datedDocuments
    .filter { !it.date.isBefore(start) && !it.date.isAfter(end) }
    .map { it.document }

private fun cumulativeLedgerNet(
    kinds: LedgerAggregateKinds,
    datedDocuments: List<DatedDocument>,
    start: LocalDate,
    end: LocalDate,
): Long? = checkedDocumentNet(cumulativeLedgerRows(datedDocuments, start, end), kinds.original, kinds.reversal)

private val salesAggregateKinds = LedgerAggregateKinds(
    original = DocumentKind.SALE,
    reversal = DocumentKind.SALE_REVERSAL,
)

private val expenseAggregateKinds = LedgerAggregateKinds(
    original = DocumentKind.EXPENSE,
    reversal = DocumentKind.EXPENSE_REVERSAL,
)

/**
 * JvmName keeps this extension from clashing on the JVM with the top-level function of the same
 * name, which compiles to an identical static signature.
 */
@JvmName("ledgerDocumentsInRangeOf")
internal fun List<DocumentEntity>.ledgerDocumentsInRange(
    originalKind: DocumentKind,
    reversalKind: DocumentKind,
    start: LocalDate,
    end: LocalDate,
): List<DocumentEntity> = ledgerDocumentsInRange(this, originalKind, reversalKind, start, end)
