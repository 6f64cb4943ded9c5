package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(private val epochs: () -> EpochSnapshot, private val localOnly: Boolean, private val dao: LedgerDao) {

    suspend fun reverseExpense(original: DocumentEntity, amount: Long, businessDate: String, why: String) = writeTransaction(listOf("reverse-expense", original, amount, businessDate, why)) {
        writeAllowed(); valid(amount); val r = reason(why); val d = day(businessDate)
        requireSupportedTaxDate(d, original.taxCategory)
        // Only an expense that has a server version can be reversed.
        if (original.kind != DocumentKind.EXPENSE || original.serverVersion == null)
            throw IllegalArgumentException("동기화된 지출만 환급할 수 있습니다.")
        // Reversals accumulate against the original gross. With a gross of 10000 and 7000 already
        // reversed, 3000 passes and 3001 fails.
        require(dao.reversalTotal(original.id, DocumentKind.EXPENSE_REVERSAL) + amount <= original.grossAmount)
        val p = dao.expensePayment(original.id) ?: throw IllegalArgumentException("원지급 기록을 찾을 수 없습니다.")
        val id = UUID.randomUUID().toString(); val payId = UUID.randomUUID().toString(); val snap = epochs(); val eventId = UUID.randomUUID().toString()
        dao.insertDocument(DocumentEntity(id, DocumentKind.EXPENSE_REVERSAL, d, amount, r, original.customerId, original.customerName, original.expenseBucket, original.evidenceType, original.taxCategory, 0, null, null, original.id, r, eventId))
        // Local-only ledgers write the reversal's tax lines and evidence themselves
        if (localOnly) reversalTaxRows(original, id, amount, eventId).let { (lines, evidence) -> lines.forEach { dao.insertDocumentLine(it) }; dao.insertDocumentEvidence(evidence) }
        // The refund takes the original payment's method, links back to that payment, and shares
        // the document's event id.
        dao.insertPayment(PaymentEntity(payId, id, amount, p.method, PaymentKind.EXPENSE_REFUND, d, null, null, null, null, p.id, r, eventId))
        // The amount goes out as a string, and both new row ids are tied to this mutation.
        enqueue(MutationEnvelope(eventId, "REVERSE_EXPENSE", snap.writerEpoch, snap.datasetEpoch, CanonicalJson.obj("reversal_document_id" to id, "refund_payment_event_id" to payId, "original_document_id" to original.id, "gross_amount" to amount.toString(), "business_date" to d, "reason" to r), CanonicalJson.obj(), null), listOf(id, payId))
    }

}
