package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    private val epochs: () -> EpochSnapshot,
    internal val dao: LedgerDao,
) {
    private suspend fun postExpenseLocked(
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        proof: AssistantMutationProof?,
        expectedEpoch: EpochSnapshot?,
        itemLabel: String,
        expenseCustomerName: String,
        expenseCustomerId: String?,
    ): String {
        valid(amount)
        val validTax = tax.validated(amount, allowMixedSale = true)
        val date = day(businessDate)
        val label = normalizeItemLabel(itemLabel)
        requireSupportedTaxDate(date, validTax.category.name)
        // The 2000-character limit applies to the memo before trimming.
        require(memo.length <= 2000)
        val customerName = expenseCustomerName.trim().ifEmpty { null }
        // A customer id without a name is rejected. A name of only spaces counts as no name.
        require(expenseCustomerId == null || customerName != null) { "선택한 거래처 이름을 확인해 주세요." }
        // Assistant-made entries skip customer resolution and reuse the proof's action id.
        val entryCustomer = if (proof != null || customerName == null) null else resolveEntryCustomer(customerName, expenseCustomerId)
        val id = UUID.randomUUID().toString()
        val payment = UUID.randomUUID().toString()
        // A caller-supplied epoch wins over the current snapshot, and the envelope is stamped with
        // it.
        val epoch = expectedEpoch ?: epochs()
        val actionId = proof?.actionId ?: UUID.randomUUID().toString()
        val customer = entryCustomer?.first
        // One actionId goes on the document, payment, line, evidence and envelope. For assistant
        // entries it is the proof's id, so the same id appears on every row.
        dao.insertDocument(DocumentEntity(id, DocumentKind.EXPENSE, date, amount, memo.trim(), customer?.id, customer?.name, expenseBucket = bucket, evidenceType = evidence, taxCategory = validTax.category.name, actionId = actionId))
        dao.insertPayment(PaymentEntity(payment, id, amount, method, PaymentKind.EXPENSE_PAYMENT, date, actionId = actionId))
        dao.insertDocumentLine(
            DocumentLineEntity(
                documentId = id, normalizedLabel = label ?: "합계", grossAmount = amount,
                taxCategory = validTax.category, supplyAmount = validTax.supplyAmount,
                vatAmount = validTax.vatAmount, exemptAmount = validTax.exemptAmount,
                taxRuleVersion = validTax.ruleVersion, actionId = actionId,
            ),
        )
        dao.insertDocumentEvidence(
            DocumentEvidenceEntity(
                documentId = id, type = evidence, attachmentId = validTax.attachmentId,
                reviewStatus = validTax.reviewStatus, reviewedAt = validTax.reviewedAt,
                reviewedContentSha256 = validTax.reviewedContentSha256,
                reviewMethod = validTax.reviewMethod, deductibility = validTax.deductibility,
                actionId = actionId,
            ),
        )
        val payload = CanonicalJson.obj(
            *buildList {
                add("document_id" to id)
                add("payment_event_id" to payment)
                // Amounts go out as decimal strings, e.g. 15000 becomes "15000".
                add("gross_amount" to amount.toString())
                add("payment_method" to method.name)
                add("business_date" to date)
                add("expense_bucket" to bucket.name)
                // The stored memo may be an empty string, while the payload sends null for a blank
                // memo.
                add("memo" to memo.trim().ifEmpty { null })
                add("tax_category" to validTax.category.name)
                add("evidence_type" to evidence.name)
                add("supply_amount" to validTax.supplyAmount?.toString())
                add("vat_amount" to validTax.vatAmount?.toString())
                add("exempt_amount" to validTax.exemptAmount?.toString())
                add("tax_rule_version" to validTax.ruleVersion)
                add("evidence_review_status" to validTax.reviewStatus.name)
                add("evidence_reviewed_at" to validTax.reviewedAt)
                add("evidence_content_sha256" to validTax.reviewedContentSha256)
                add("evidence_review_method" to validTax.reviewMethod.name)
                add("evidence_attachment_id" to validTax.attachmentId)
                add("deductibility" to validTax.deductibility.name)
                // Assistant entries leave item_label and customer_id out of the payload and send
                // the three proof fields instead, so the payload's shape depends on whether a
                // proof was given.
                if (proof == null) {
                    add("item_label" to label)
                    add("customer_id" to customer?.id)
                }
                if (proof != null) {
                    add("assistant_action_id" to proof.actionId)
                    add("assistant_canonical_payload_hash" to proof.canonicalPayloadHash)
                    add("assistant_final_payload_hash" to proof.finalPayloadHash)
                }
            }.toTypedArray(),
        )
        val envelope = MutationEnvelope(actionId, "POST_EXPENSE", epoch.writerEpoch, epoch.datasetEpoch, payload, CanonicalJson.obj(), entryCustomer?.second)
        // Both new row ids are queued with the envelope.
        enqueue(envelope, listOf(id, payment))
        return actionId
    }

}
