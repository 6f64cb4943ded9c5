package com.valtavia.daybook.network

import androidx.room.withTransaction
import com.valtavia.daybook.data.Deductibility
import com.valtavia.daybook.data.LedgerDatabase
import com.valtavia.daybook.data.TaxCategory
import java.time.Instant
import org.json.JSONObject

class LocalTaxApi(
    private val db: LedgerDatabase,
    private val now: () -> Instant,
) {
    private val dao = db.ledgerDao()

    private suspend fun vatPreview(input: JSONObject): JSONObject = db.withTransaction {
        vatPreviewCore(input)
    }

    private suspend fun vatPreviewCore(input: JSONObject): JSONObject {
        requireKeys(input, setOf("period_start", "period_end"))
        val start = parseDate(input.getString("period_start"))
        val end = parseDate(input.getString("period_end"))
        require(!start.isAfter(end)) { "period_start must be on or before period_end." }
        require(start.year == 2026 && end.year == 2026) {
            "VAT preview supports inclusive dates within 2026 only."
        }
        requireSupportedShop(2026)
        val rows = dao.exportDocuments(start.toString(), end.toString())
        var outputTax = 0L
        var inputTax = 0L
        val unknownByDocument = linkedMapOf<String, Long>()
        val unreviewedByDocument = linkedMapOf<String, Long>()
        rows.filter { it.kind in TAX_DOCUMENT_KINDS }.forEach { row ->
            val document = requireNotNull(dao.documentById(row.id))
            val evidence = requireNotNull(dao.evidenceForDocument(document.id)) {
                "세금 계산에 필요한 증빙 상태가 없습니다: ${document.id}"
            }
            val baseId = document.originalDocumentId ?: document.id
            val effectiveDeductibility = dao.latestEvidenceReviewEvent(baseId)?.deductibility
                ?: evidence.deductibility
            // Reversal documents subtract their amounts from the totals.
            val sign = if (document.kind in REVERSAL_KINDS) -1L else 1L
            val lines = dao.linesForDocument(document.id)
            validateVatLines(document.grossAmount, lines)
            lines.forEach { line ->
                if (line.taxCategory == TaxCategory.UNKNOWN) {
                    unknownByDocument.addSigned(baseId, line.grossAmount, sign)
                }
                if (document.kind in SALE_KINDS && line.taxCategory != TaxCategory.UNKNOWN) {
                    outputTax = Math.addExact(outputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                }
                if (document.kind in EXPENSE_KINDS) {
                    if (effectiveDeductibility == Deductibility.UNREVIEWED) {
                        unreviewedByDocument.addSigned(baseId, line.grossAmount, sign)
                    }
                    if (line.taxCategory != TaxCategory.UNKNOWN &&
                        effectiveDeductibility == Deductibility.ELIGIBLE
                    ) {
                        inputTax = Math.addExact(inputTax, Math.multiplyExact(sign, line.vatAmount ?: 0L))
                    }
                }
            }
        }
        val unknownAmounts = unknownByDocument.values.filter { it != 0L }
        val unreviewedAmounts = unreviewedByDocument.values.filter { it != 0L }
        val status = if (unknownAmounts.isEmpty() && unreviewedAmounts.isEmpty()) {
            "REFERENCE_ONLY"
        } else {
            "INCOMPLETE"
        }
        return JSONObject()
            .put("period_start", start.toString())
            .put("period_end", end.toString())
            .put("confirmed_output_vat", outputTax.toString())
            .put("confirmed_eligible_input_vat", inputTax.toString())
            .put("basic_difference", Math.subtractExact(outputTax, inputTax).toString())
            .put("unknown_count", unknownAmounts.size)
            .put("unknown_gross_amount", exactSum(unknownAmounts).toString())
            .put("unreviewed_expense_count", unreviewedAmounts.size)
            .put("unreviewed_expense_gross_amount", exactSum(unreviewedAmounts).toString())
            .put("ruleset", "KR-VAT-2026-GENERAL-V1")
            .put("source_urls", jsonArray(VAT_SOURCES))
            .put("data_as_of", now().toString())
            .put("ledger_cursor", JSONObject.NULL)
            .put("status", status)
            .put("limitations", jsonArray(VAT_LIMITATIONS))
    }
}
