/*
 * Builds IncomeLedgerTotals for a date range from sale, expense and reversal documents. Each
 * exported row is reloaded by id together with its tax lines, and reversals count negatively. For
 * each document it accumulates the gross amount, a reference amount and the unknown-category
 * gross. Unknown amounts are grouped by originalDocumentId so that a reversal can cancel its
 * source. All sums use exact arithmetic and throw on Long overflow.
 */
@file:JvmName("IncomeLedgerTotalsKt")

package com.valtavia.daybook.network

import com.valtavia.daybook.data.DocumentKind
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TaxCategory
import com.valtavia.daybook.data.requireValidTaxSplit

suspend fun incomeLedgerTotals(
    db: LedgerDatabase,
    start: String,
    end: String,
): IncomeLedgerTotals {
    val dao = db.dao()
    // Rows are filtered by their kind string, and documentById below reads the typed kind again.
    val source = dao.exportDocuments(start, end).filter {
        it.kind in setOf("SALE", "SALE_REVERSAL", "EXPENSE", "EXPENSE_REVERSAL")
    }
    val finalUnknown = linkedMapOf<String?, Long>()
    var existingIncome = 0L
    var existingExpenses = 0L
    var referenceIncome = 0L
    var referenceExpenses = 0L
    source.forEach { row ->
        val document = requireNotNull(dao.documentById(row.id))
        // Reversals subtract, so a 1,000 sale plus its 1,000 reversal nets 0 in sales.
        val sign = if (document.kind in setOf(DocumentKind.SALE_REVERSAL, DocumentKind.EXPENSE_REVERSAL)) -1L else 1L
        val income = document.kind in setOf(DocumentKind.SALE, DocumentKind.SALE_REVERSAL)
        val signedGross = Math.multiplyExact(sign, document.grossAmount)
        if (income) existingIncome = Math.addExact(existingIncome, signedGross)
        else existingExpenses = Math.addExact(existingExpenses, signedGross)

        val lines = dao.linesForDocument(document.id)
        if (lines.isNotEmpty()) {
            // When tax lines exist, their gross amounts must add up to the document gross, or the
            // whole calculation fails.
            require(lines.fold(0L) { total, tax -> Math.addExact(total, tax.grossAmount) } == document.grossAmount) {
                "거래의 세금 행 합계가 총액과 다릅니다. 세금 기록을 검토해 주세요."
            }
            lines.forEach { it.requireValidTaxSplit() }
        }
        // Without lines the full gross counts. Otherwise an unknown line counts its gross, and any
        // other line counts supply plus exempt, with null taken as 0.
        val referenceGross = if (lines.isEmpty()) document.grossAmount
        else lines.fold(0L) { total, tax ->
            val amount = if (tax.taxCategory == TaxCategory.UNKNOWN) tax.grossAmount
            else Math.addExact(tax.supplyAmount ?: 0L, tax.exemptAmount ?: 0L)
            Math.addExact(total, amount)
        }
        // A document without tax lines counts entirely as unknown.
        val finalGross = if (lines.isEmpty()) document.grossAmount
        else lines.filter { it.taxCategory == TaxCategory.UNKNOWN }
            .fold(0L) { total, tax -> Math.addExact(total, tax.grossAmount) }
        // Reversals use their original's key, so unknown 300 on a sale and -300 on its reversal
        // net to 0 under one key.
        val key = document.originalDocumentId ?: document.id
        finalUnknown[key] = Math.addExact(finalUnknown[key] ?: 0L, Math.multiplyExact(sign, finalGross))

        val signedReference = Math.multiplyExact(sign, referenceGross)
        if (income) referenceIncome = Math.addExact(referenceIncome, signedReference)
        else referenceExpenses = Math.addExact(referenceExpenses, signedReference)
    }

    // Groups that net to zero are dropped, so unknownCount counts only groups that still carry an
    // unknown amount.
    val activeUnknown = finalUnknown.values.filter { it != 0L }
    return IncomeLedgerTotals(
        sales = existingIncome,
        expenses = existingExpenses,
        referenceSales = referenceIncome,
        referenceExpenses = referenceExpenses,
        unknownCount = activeUnknown.size,
        unknownGross = activeUnknown.fold(0L) { total, value -> Math.addExact(total, value) },
        hasRecords = source.isNotEmpty(),
    )
}
