package com.valtavia.daybook.network

import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.EvidenceType
import com.valtavia.daybook.data.LedgerDao
import com.valtavia.daybook.data.TaxCategory
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// The VAT ledger basis calculation walks the tax documents of a period and
// builds the sale and expense totals, the VAT form input, the documents that
// still need review and the effective review records.
// Members used here and declared elsewhere in this class:
//   TAX_DOCUMENT_KINDS: Set<String>
//   REVERSAL_KINDS, SALE_KINDS, EXPENSE_KINDS: Set<DocumentKind>
//   private fun validateVatLines(documentGross: Long, lines: List<DocumentLineEntity>)
//   private fun MutableMap<String, Long>.addSigned(key: String, amount: Long, sign: Long)
//   private fun JSONObject.addMoney(key: String, amount: Long, sign: Long)
//   private fun exactSum(values: List<Long>): Long
//   private class VatLedgerBasis
class LocalTaxApi(private val dao: LedgerDao) {

    /**
     * Builds the VAT basis for one period. Every sum uses Math.addExact or multiplyExact, so a
     * total that overflows Long throws ArithmeticException instead of wrapping. A failing document
     * aborts the whole period.
     */
    private suspend fun vatLedgerBasis(start: LocalDate, end: LocalDate): VatLedgerBasis {
        val documents = dao.exportDocuments(start.toString(), end.toString()).filter { it.kind in TAX_DOCUMENT_KINDS }
        var saleTax = 0L
        var inputTax = 0L
        var saleSupply = 0L
        var expenseSupply = 0L
        var saleExempt = 0L
        val formInput = JoytaxVatFormCalculation.emptyInput()
        val taxUnknown = linkedMapOf<String, Long>()
        val deductibilityUnreviewed = linkedMapOf<String, Long>()
        val formMappingUnresolved = linkedMapOf<String, Long>()
        val grossByOriginal = linkedMapOf<String, Long>()
        val documentMetadata = linkedMapOf<String, JSONObject>()
        val effectiveReviewLines = JSONArray()
        for (document in documents) {
            val current = requireNotNull(dao.documentById(document.id))
            val evidence = dao.evidenceForDocument(current.id)
                ?: throw IllegalArgumentException("세금 계산에 필요한 증빙 상태가 없습니다: ${current.id}")
            // Reversals are grouped under their original document. Evidence and the latest review
            // event of the original decide how every reversal is classified. The current document
            // and its evidence stand in only when no original row exists.
            val originalId = current.originalDocumentId ?: current.id
            val original = dao.documentById(originalId) ?: current
            val originalEvidence = dao.evidenceForDocument(originalId) ?: evidence
            val review = dao.latestEvidenceReviewEvent(originalId)
            // A review event overrides the evidence's own deductibility and evidence type field by
            // field.
            val deductibility = review?.deductibility ?: originalEvidence.deductibility
            val evidenceType = review?.evidenceType ?: originalEvidence.evidenceType
            // Reversal kinds get -1 here so that they cancel their original in every total and
            // review map.
            val sign = if (current.kind in REVERSAL_KINDS) -1L else 1L
            // Net gross per original: an 11000 sale plus its 11000 reversal leaves 0.
            grossByOriginal[originalId] = Math.addExact(grossByOriginal[originalId] ?: 0L, Math.multiplyExact(sign, current.grossAmount))
            // The first entry for an original wins, and it holds the original's date and kind,
            // even when a reversal is read first.
            documentMetadata.putIfAbsent(
                originalId,
                JSONObject()
                    .put("document_id", originalId)
                    .put("business_date", original.businessDate)
                    .put("kind", original.kind.name)
            )
            val lines = dao.linesForDocument(current.id)
            // Lines are checked against the document gross before any of them reach the totals.
            validateVatLines(current.grossAmount, lines)
            for (line in lines) {
                // UNKNOWN lines only go to the review map; both the sale and the expense branches
                // skip them.
                if (line.taxCategory == TaxCategory.UNKNOWN) taxUnknown.addSigned(originalId, line.grossAmount, sign)
                if (current.kind in SALE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    saleTax = Math.addExact(saleTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                    saleSupply = Math.addExact(saleSupply, Math.multiplyExact(sign, line.supplyAmount ?: 0L))
                    saleExempt = Math.addExact(saleExempt, Math.multiplyExact(sign, line.exemptAmount ?: 0L))
                    when (line.taxCategory) {
                        TaxCategory.TAXABLE -> when (evidenceType) {
                            EvidenceType.TAX_INVOICE -> formInput.addMoney("s1", line.supplyAmount ?: 0L, sign)
                            EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> {
                                formInput.addMoney("s3", line.supplyAmount ?: 0L, sign)
                                // Card and cash sales also report the line gross, including VAT,
                                // as the card issue amount.
                                formInput.addMoney("cardIssueAmt", line.grossAmount, sign)
                            }
                            EvidenceType.NONE, EvidenceType.OTHER -> formInput.addMoney("s4", line.supplyAmount ?: 0L, sign)
                        }
                        TaxCategory.ZERO_RATED -> formInput.addMoney(
                            if (evidenceType == EvidenceType.TAX_INVOICE) "s5" else "s6",
                            line.supplyAmount ?: 0L,
                            sign
                        )
                        TaxCategory.EXEMPT -> formInput.addMoney("f78", line.exemptAmount ?: 0L, sign)
                        TaxCategory.UNKNOWN -> Unit
                    }
                }
                if (current.kind in EXPENSE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    expenseSupply = Math.addExact(expenseSupply, Math.multiplyExact(sign, line.supplyAmount ?: 0L))
                    // Only TAXABLE expense lines reach input tax or the form. Zero-rated and
                    // exempt expense lines count toward expenseSupply alone.
                    if (line.taxCategory == TaxCategory.TAXABLE) when (deductibility) {
                        Deductibility.ELIGIBLE -> {
                            inputTax = Math.addExact(inputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                            when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> {
                                    formInput.addMoney("p10amt", line.supplyAmount ?: 0L, sign)
                                    formInput.addMoney("p10tax", line.vatAmount ?: 0L, sign)
                                }
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> formInput.addMoney("o40", line.supplyAmount ?: 0L, sign)
                                // Without usable evidence, the amount has no form field and is
                                // kept as unresolved.
                                EvidenceType.NONE, EvidenceType.OTHER -> formMappingUnresolved.addSigned(originalId, line.grossAmount, sign)
                            }
                        }
                        // Ineligible tax is still reported with the purchases, then repeated under
                        // x49. inputTax is not raised for it.
                        Deductibility.INELIGIBLE -> {
                            when (evidenceType) {
                                EvidenceType.TAX_INVOICE -> {
                                    formInput.addMoney("p10amt", line.supplyAmount ?: 0L, sign)
                                    formInput.addMoney("p10tax", line.vatAmount ?: 0L, sign)
                                }
                                EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT -> formInput.addMoney("o40", line.supplyAmount ?: 0L, sign)
                                EvidenceType.NONE, EvidenceType.OTHER -> formMappingUnresolved.addSigned(originalId, line.grossAmount, sign)
                            }
                            if (evidenceType in setOf(EvidenceType.TAX_INVOICE, EvidenceType.CARD_SLIP, EvidenceType.CASH_RECEIPT)) {
                                formInput.addMoney("x49amt", line.supplyAmount ?: 0L, sign)
                                formInput.addMoney("x49tax", line.vatAmount ?: 0L, sign)
                            }
                        }
                        Deductibility.UNREVIEWED -> Unit
                    }
                }
            }
            // This uses the document gross, not line amounts, and applies whatever the lines' tax
            // categories.
            if (current.kind in EXPENSE_KINDS && deductibility == Deductibility.UNREVIEWED) {
                deductibilityUnreviewed.addSigned(originalId, current.grossAmount, sign)
            }
            // Amounts are written as decimal strings, so the full Long value survives JSON readers
            // that parse numbers as doubles.
            effectiveReviewLines.put(
                JSONObject()
                    .put("id", current.id)
                    .put("kind", current.kind.name)
                    .put("business_date", current.businessDate)
                    .put("gross_amount", current.grossAmount.toString())
                    .put("original_document_id", current.originalDocumentId ?: JSONObject.NULL)
                    .put(
                        "lines",
                        JSONArray().apply {
                            lines.forEach { line ->
                                put(
                                    JSONObject()
                                        .put("id", line.id)
                                        .put("line_no", line.lineNo)
                                        .put("gross_amount", line.grossAmount.toString())
                                        .put("tax_category", line.taxCategory.name)
                                        .put("supply_amount", line.supplyAmount?.toString() ?: JSONObject.NULL)
                                        .put("vat_amount", line.vatAmount?.toString() ?: JSONObject.NULL)
                                        .put("exempt_amount", line.exemptAmount?.toString() ?: JSONObject.NULL)
                                        .put("tax_rule_version", line.taxRuleVersion ?: JSONObject.NULL)
                                        .put("original_line_id", line.originalLineId ?: JSONObject.NULL)
                                )
                            }
                        }
                    )
                    .put(
                        "effective_review",
                        JSONObject()
                            .put("revision", review?.revision ?: 0L)
                            .put("evidence_type", evidenceType.name)
                            .put("review_status", (review?.reviewStatus ?: originalEvidence.reviewStatus).name)
                            .put("reviewed_at", review?.reviewedAt ?: originalEvidence.reviewedAt ?: JSONObject.NULL)
                            .put("reviewed_content_sha256", review?.reviewedContentSha256 ?: originalEvidence.reviewedContentSha256 ?: JSONObject.NULL)
                            .put("review_method", (review?.reviewMethod ?: originalEvidence.reviewMethod).name)
                            .put("deductibility", deductibility.name)
                    )
            )
        }
        // A flag counts only while its net amount is nonzero. An UNKNOWN 5000 line fully reversed
        // by -5000 nets to 0 and raises no exception.
        fun hasReviewException(documentId: String): Boolean =
            (taxUnknown[documentId] ?: 0L) != 0L ||
                (deductibilityUnreviewed[documentId] ?: 0L) != 0L ||
                (formMappingUnresolved[documentId] ?: 0L) != 0L
        val exceptionalCounterparties = JSONArray()
        (taxUnknown.keys + deductibilityUnreviewed.keys + formMappingUnresolved.keys)
            .distinct()
            .filter { hasReviewException(it) }
            .sortedWith(compareBy<String> { documentMetadata[it].toString() }.thenBy { it })
            .forEach { documentId ->
                val metadata = requireNotNull(documentMetadata[documentId])
                // The metadata is copied through its text so the fields added below never change
                // the shared map entry.
                exceptionalCounterparties.put(
                    JSONObject(metadata.toString())
                        .put("gross_amount", (grossByOriginal[documentId] ?: 0L).toString())
                        .put("tax_unknown", (taxUnknown[documentId] ?: 0L) != 0L)
                        .put("deductibility_unreviewed", (deductibilityUnreviewed[documentId] ?: 0L) != 0L)
                        .put("form_mapping_unresolved", (formMappingUnresolved[documentId] ?: 0L) != 0L)
                )
            }
        // Zero-net entries are dropped so that counts and sums match hasReviewException.
        val unknownAmounts = taxUnknown.values.filter { it != 0L }
        val unreviewedAmounts = deductibilityUnreviewed.values.filter { it != 0L }
        val unresolvedAmounts = formMappingUnresolved.values.filter { it != 0L }
        return VatLedgerBasis(
            saleTax,
            inputTax,
            saleSupply,
            expenseSupply,
            saleExempt,
            unknownAmounts.size,
            exactSum(unknownAmounts),
            unreviewedAmounts.size,
            exactSum(unreviewedAmounts),
            unresolvedAmounts.size,
            exactSum(unresolvedAmounts),
            formInput,
            exceptionalCounterparties,
            effectiveReviewLines
        )
    }

}
