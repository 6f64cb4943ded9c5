package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    @JvmField internal val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot,
    private val localOnly: Boolean,
) {
    // Reverses part or all of a sale or opening receivable; any amount beyond the open receivable
    // is refunded against the account's earlier receipts.
    private suspend fun reversePrincipal(original: DocumentEntity, amount: Long, businessDate: String, why: String, opening: Boolean) = writeTransaction(
        listOf(
            "reverse-principal",
            original,
            amount,
            businessDate,
            why,
            opening,
        ),
    ) {
        writeAllowed()
        valid(amount)
        val r = reason(why)
        val d = day(businessDate)
        requireSupportedTaxDate(d, original.taxCategory)
        require(original.kind == if (opening) DocumentKind.OPENING_RECEIVABLE else DocumentKind.SALE)
        val effect = requireNotNull(dao.receivableByDocument(original.id))
        // Remaining balances are read from confirmed state, so the original and all earlier
        // changes to this account must be synced first.
        require(effect.version > 0 && effect.confirmedSeq != null) { "원기록을 먼저 동기화하세요." }
        require(dao.activeEffects(effect.id) == 0) { "이 원거래의 이전 변경이 동기화된 뒤 다시 시도하세요." }
        val kind = if (opening) DocumentKind.OPENING_REVERSAL else DocumentKind.SALE_REVERSAL
        val cumulative = dao.reversalTotal(original.id, kind)
        // Caps the total of all reversals of this kind at the original gross amount.
        require(cumulative + amount <= original.grossAmount) { "누적 취소 금액이 원금액을 초과합니다." }
        // An account missing from the open list falls back to the stored effect's figures.
        val remaining = dao.openAccounts(original.customerId.orEmpty()).firstOrNull { it.id == effect.id }
            ?: EffectiveReceivable(
                effect.id,
                effect.sourceDocumentId,
                effect.customerId,
                effect.customerName,
                effect.sourceDate,
                effect.netSaleAmount,
                effect.netOpeningAmount,
                effect.netReceivedAmount,
                effect.receivableAmount,
                effect.version,
                effect.confirmedSeq,
            )
        // Opening reversals never create a surplus, so they never refund receipts.
        require(!opening || amount <= remaining.receivableAmount) { "기초 외상 취소는 남은 외상을 초과할 수 없습니다." }
        // Only the part within the open receivable reduces it, and the excess must be refunded.
        // For example, reversing 30,000 against 10,000 outstanding gives oldPortion 10,000 and
        // surplus 20,000, which must not exceed netReceivedAmount.
        val oldPortion = minOf(amount, remaining.receivableAmount)
        val surplus = amount - oldPortion
        require(surplus <= remaining.netReceivedAmount)
        val id = UUID.randomUUID().toString()
        val epoch = epochs()
        val mutationId = UUID.randomUUID().toString()
        val document = DocumentEntity(id, kind, d, amount, r, original.customerId, original.customerName,
            evidenceType = original.evidenceType,
            taxCategory = original.taxCategory,
            originalSourceDocumentId = original.id, reason = r, mutationId = mutationId)
        dao.insertDocument(document)
        if (localOnly && !opening) {
            val (lines, evidence) = reversalTaxRows(original, id, amount, mutationId)
            lines.forEach { dao.insertDocumentLine(it) }
            dao.insertDocumentEvidence(evidence)
        }
        dao.insertPendingEffect(
            PendingReceivableEffectEntity(
                mutationId = mutationId,
                accountId = effect.id,
                receivableDelta = -oldPortion,
                saleDelta = if (opening) 0 else -amount,
                openingDelta = if (opening) -amount else 0,
                receivedDelta = -surplus,
            )
        )
        if (surplus > 0) {
            var refundRemainder = surplus
            // Refunds draw on receipts in the order the dao returns them, each limited to what has
            // not already been returned.
            dao.receiptSources(effect.id).forEach { receipt ->
                val remainingReceipt = receipt.amount - dao.returnedAmount(receipt.id)
                val take = minOf(refundRemainder, remainingReceipt)
                if (take > 0) {
                    dao.insertPayment(
                        PaymentEntity(UUID.randomUUID().toString(), id, take, receipt.method, PaymentKind.SALE_REFUND,
                            d, attributionDocumentId = effect.id, originalSourceDocumentId = receipt.id,
                            reason = r, mutationId = mutationId),
                    )
                    refundRemainder -= take
                }
            }
            // Fails if the receipts cannot cover the whole surplus.
            check(refundRemainder == 0L) { "환불 가능한 원수납을 찾을 수 없습니다." }
        }
        val envelope = MutationEnvelope(mutationId, if (opening) "REVERSE_OPENING_RECEIVABLE" else "REVERSE_SALE",
            epoch.writerEpoch, epoch.datasetEpoch,
            CanonicalJson.obj("reversal_document_id" to id, "original_document_id" to original.id,
                "gross_amount" to amount.toString(), "business_date" to d, "reason" to r),
            CanonicalJson.obj("receivable_account" to effect.version), null)
        enqueue(envelope, listOf(id, effect.id))
    }

}
