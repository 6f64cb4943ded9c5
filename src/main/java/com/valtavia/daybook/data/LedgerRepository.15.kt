package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    private val epochs: () -> EpochSnapshot,
    private val localOnly: Boolean,
    val dao: LedgerDao,
) {
    suspend fun collect(customer: CustomerBalance, amount: Long, method: PaymentMethod, businessDate: String) = writeTransaction(listOf("collect", customer, amount, method, businessDate)) {
        writeAllowed(); valid(amount)
        if (amount > customer.balance) throw IllegalArgumentException("외상 잔액을 초과할 수 없습니다.")
        if (localOnly) {
            val fresh = dao.customerById(customer.customerId)
            if (fresh == null || fresh.receivablesVersion != customer.receivablesVersion) throw IllegalArgumentException("외상 잔액이 변경되었습니다. 최신 내용을 다시 확인하세요.")
        }
        // In local mode only accounts dated on or before businessDate count. Dates compare as
        // strings, so both need the same fixed-width format.
        val accounts = dao.openAccounts(customer.customerId).filter { !localOnly || it.sourceDate <= businessDate }
        // addExact throws on Long overflow instead of wrapping.
        if (localOnly && amount > accounts.fold(0L) { a, b -> Math.addExact(a, b.receivableAmount) }) throw IllegalArgumentException("회수일 이후 발생한 외상은 해당 날짜에 회수할 수 없습니다.")
        require(accounts.all { it.version > 0 && it.confirmedSeq != null }) { "외상 원금을 먼저 동기화한 뒤 회수하세요." }
        // One unsynced effect on any account blocks the whole collection.
        accounts.forEach { if (dao.activeEffects(it.id) > 0) throw IllegalArgumentException("이 고객의 이전 변경이 동기화된 뒤 다시 시도하세요.") }
        var remaining = amount; val now = day(businessDate)
        val group = UUID.randomUUID().toString()
        val epoch = epochs()
        val envelopeId = UUID.randomUUID().toString()
        val allocations = mutableListOf<String>()
        // The group id comes first, then one id per payment.
        val paymentIds = mutableListOf(group)
        accounts.forEach { account ->
            if (remaining <= 0) return@forEach
            // Fills accounts in openAccounts order: 15000 over balances 10000 and 8000 applies
            // 10000, then 5000.
            val applied = minOf(remaining, account.receivableAmount)
            val paymentId = UUID.randomUUID().toString()
            dao.insertPayment(
                PaymentEntity(paymentId, account.sourceDocumentId, applied, method, PaymentKind.RECEIVABLE_COLLECTION, now, group, account.id, envelopeId = envelopeId)
            )
            dao.insertPendingEffect(PendingReceivableEffectEntity(envelopeId, account.id, -applied, collectedDelta = applied))
            allocations += CanonicalJson.obj(
                "receivable_account_id" to account.id,
                "expected_version" to account.version,
                "payment_event_id" to paymentId,
                "amount" to applied.toString(),
            )
            paymentIds += paymentId
            remaining -= applied
        }
        // Throws when the open accounts sum to less than amount, because outside local mode only
        // customer.balance was checked.
        check(remaining == 0L)
        val payload = CanonicalJson.objRaw(
            "customer_id" to CanonicalJson.value(customer.customerId),
            "collection_group_id" to CanonicalJson.value(group),
            "amount" to CanonicalJson.value(amount.toString()),
            "payment_method" to CanonicalJson.value(method.name),
            "business_date" to CanonicalJson.value(now),
            "allocations" to "[" + allocations.joinToString(",") + "]",
        )
        val envelope = MutationEnvelope(
            envelopeId,
            "COLLECT_CUSTOMER_RECEIVABLE",
            epoch.writerEpoch,
            epoch.datasetEpoch,
            payload,
            CanonicalJson.obj("customer_receivables" to customer.receivablesVersion),
            null,
        )
        enqueue(envelope, paymentIds)
    }

}
