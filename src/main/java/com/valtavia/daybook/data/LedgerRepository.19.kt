package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    private val epochs: () -> EpochSnapshot,
    private val localOnly: Boolean,
    private val dao: LedgerDao,
) {
    suspend fun reverseCollection(original: CollectionRecord, businessDate: String, why: String) = writeTransaction(
        listOf("reverse-collection", original, businessDate, why),
    ) {
        writeAllowed()
        val normalizedReason = reason(why)
        // In local-only mode the receivables version is checked here. Otherwise the same version
        // travels to the server as the concurrency token.
        if (localOnly) {
            val customer = dao.customerById(original.customerId)
            require(customer != null && customer.receivablesVersion == original.receivablesVersion) {
                "외상 잔액이 변경되었습니다. 최신 내용을 다시 확인하세요."
            }
        }
        val collectionPayments = dao.collectionPayments(original.collectionGroupId)
        require(collectionPayments.isNotEmpty())
        // Only confirmed payments can be reversed. One unconfirmed payment rejects the whole
        // group.
        require(collectionPayments.all { payment -> payment.confirmedSeq != null })
        require(
            collectionPayments.all { payment ->
                val accountId = payment.receivableAccountId
                // Reversal is refused while any account still has pending effects. This keeps a
                // new negative delta from stacking on unsettled ones.
                accountId != null && dao.activeEffects(accountId) == 0
            },
        )
        val reversalDate = day(businessDate)
        val reversalGroup = UUID.randomUUID().toString()
        val epochSnapshot = epochs()
        // One mutation id covers every reversal row and pending effect, so the group is sent as a
        // single envelope.
        val mutationId = UUID.randomUUID().toString()
        // Inside this loop, `original` is the payment being reversed, not the collection record.
        collectionPayments.forEach { original ->
            val accountId = requireNotNull(original.receivableAccountId)
            val paymentId = UUID.randomUUID().toString()
            dao.insertPayment(
                PaymentEntity(
                    id = paymentId,
                    documentId = original.documentId,
                    amount = original.amount,
                    method = original.method,
                    kind = PaymentKind.COLLECTION_REVERSAL,
                    businessDate = reversalDate,
                    collectionGroupId = reversalGroup,
                    receivableAccountId = accountId,
                    reversalOfPaymentId = original.id,
                    reversalReason = normalizedReason,
                    pendingMutationId = mutationId,
                ),
            )
            // A reversal of 30000 records delta -30000 against the same account.
            dao.insertPendingEffect(
                PendingReceivableEffectEntity(mutationId, accountId, original.amount, delta = -original.amount),
            )
        }

        val effectiveEpochs = epochSnapshot
        val payload = CanonicalJson.obj(
            "reversal_group_id" to reversalGroup,
            "original_collection_group_id" to original.collectionGroupId,
            "business_date" to reversalDate,
            "reason" to normalizedReason,
        )
        val concurrencyToken = CanonicalJson.obj("customer_receivables" to original.receivablesVersion)
        val envelope = MutationEnvelope(
            mutationId,
            "REVERSE_COLLECTION",
            effectiveEpochs.writerEpoch,
            effectiveEpochs.datasetEpoch,
            payload,
            concurrencyToken,
            null,
        )
        enqueue(envelope, listOf(reversalGroup))
    }

    suspend fun exportSnapshot(from: String, to: String): LedgerExportSnapshot {
        val start = day(from)
        val end = day(to)
        require(start <= end)
        return LedgerExportSnapshot(start, end, dao.exportDocuments(start, end), dao.exportPayments(start, end))
    }

    /**
     * No stack trace is captured and suppression is disabled, so throwing this is cheap.
     */
    private class PreparedWrite(
        val key: List<Any?>,
        val result: Any?,
        val rows: List<OutboxEntity>,
        val actions: List<AssistantActionExecutionEntity>,
    ) : RuntimeException(null, null, false, false)

}
