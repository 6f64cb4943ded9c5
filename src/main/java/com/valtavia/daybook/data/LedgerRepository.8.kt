package com.valtavia.daybook.data

import com.valtavia.daybook.sync.CanonicalJson
import com.valtavia.daybook.sync.MutationEnvelope
import java.util.UUID

class LedgerRepository(
    internal val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot,
) {
    // 판매 문서, 수납, 외상, 품목, 증빙을 기록한 뒤 POST_SALE 변경을 동기화 큐에 넣는다.
    private suspend fun postSaleLocked(
        grossAmount: Long,
        initialReceiptAmount: Long,
        paymentMethod: PaymentMethod?,
        customerName: String,
        evidenceType: EvidenceType,
        businessDate: String,
        memo: String,
        taxDetails: TaxDetails,
        assistantProof: AssistantMutationProof?,
        epochOverride: EpochSnapshot?,
        itemText: String?,
        selectedCustomerId: String?,
    ): String {
        valid(grossAmount)
        val taxInput = taxDetails.validated(grossAmount, false)
        val currentDate = day(businessDate); val item = normalizeItemLabel(itemText)
        requireSupportedTaxDate(currentDate, taxInput.category.name)
        require(memo.length <= 2000)
        // The receipt must fall within 0..grossAmount, and a payment method is given exactly when
        // the receipt is non-zero.
        require(initialReceiptAmount in 0..grossAmount) { "지금 받은 금액은 판매 금액 이하여야 합니다." }; require((initialReceiptAmount == 0L) == (paymentMethod == null)) { "0원 수납에는 결제수단을 저장하지 않습니다." }
        val entered = customerName.trim().ifEmpty { null }
        // Any unpaid remainder needs a named customer. For example, gross 10000 with receipt 3000
        // leaves 7000 outstanding, so a blank name is rejected.
        require(grossAmount == initialReceiptAmount || entered != null) { "외상이 남으면 고객을 입력하세요." }
        // A selected customer id is only accepted alongside a non-blank name.
        require(selectedCustomerId == null || entered != null) { "선택한 거래처 이름을 확인해 주세요." }
        val customer = entered?.let { resolveEntryCustomer(it, selectedCustomerId) }
        val method = paymentMethod; val customerEntity = customer?.first
        val documentId = UUID.randomUUID().toString(); val receivableId = UUID.randomUUID().toString()
        val paymentId = if (initialReceiptAmount > 0) UUID.randomUUID().toString() else null
        // The assistant's action id is reused when a proof is given, so every row and the envelope
        // share one id.
        val epoch = epochOverride ?: epochs(); val actionId = assistantProof?.actionId ?: UUID.randomUUID().toString()
        dao.insertDocument(DocumentEntity(
            id = documentId, kind = DocumentKind.SALE, businessDate = currentDate,
            grossAmount = grossAmount, memo = memo.trim(), customerId = customerEntity?.id,
            customerNameSnapshot = customerEntity?.name, evidenceType = evidenceType,
                createdActionId = actionId,
                taxCategory = taxInput.category.name,
        ))
        paymentId?.let {
            // Never null here, because a payment id exists only when the receipt is above zero,
            // and the check above ties that to a non-null method.
            dao.insertPayment(PaymentEntity(
                it, documentId, initialReceiptAmount, method!!, PaymentKind.SALE_RECEIPT,
                currentDate, receivableAccountId = receivableId, createdActionId = actionId,
            ))
        }
        // A receivable is always written, even when fully paid at sale time, in which case its
        // outstanding amount is 0.
        dao.insertReceivable(ReceivableEntity(
            receivableId, documentId, customerEntity?.id, customerEntity?.name, currentDate,
            grossAmount, receivedAmount = initialReceiptAmount, outstandingAmount = grossAmount - initialReceiptAmount,
            createdActionId = actionId,
        ))
        // With no item label, the single line is labelled "합계" and carries the whole gross amount.
        dao.insertDocumentLine(
            DocumentLineEntity(
                documentId = documentId, label = item ?: "합계", amount = grossAmount,
                taxCategory = taxInput.category, supplyAmount = taxInput.supplyAmount,
                vatAmount = taxInput.vatAmount, exemptAmount = taxInput.exemptAmount,
                taxRuleVersion = taxInput.ruleVersion, createdActionId = actionId,
            ),
        )
        dao.insertDocumentEvidence(
            DocumentEvidenceEntity(
                documentId = documentId, type = evidenceType, attachmentId = taxInput.attachmentId,
                reviewStatus = taxInput.reviewStatus, reviewedAt = taxInput.reviewedAt,
                reviewedContentSha256 = taxInput.reviewedContentSha256,
                reviewMethod = taxInput.reviewMethod,
                deductibility = Deductibility.UNREVIEWED, createdActionId = actionId,
            ),
        )
        val fields = buildList {
            add("document_id" to documentId)
            add("receivable_account_id" to receivableId)
            add("gross_amount" to grossAmount.toString())
            add("initial_receipt_amount" to initialReceiptAmount.toString())
            add("initial_payment_event_id" to paymentId)
            add("payment_method" to method?.name)
            add("business_date" to currentDate)
            add("customer_id" to customerEntity?.id)
            // A blank memo is sent as null, while the stored document keeps the trimmed text.
            add("memo" to memo.trim().ifEmpty { null })
            add("tax_category" to taxInput.category.name)
            add("evidence_type" to evidenceType.name)
            add("supply_amount" to taxInput.supplyAmount?.toString())
            add("vat_amount" to taxInput.vatAmount?.toString())
            add("exempt_amount" to taxInput.exemptAmount?.toString())
            add("tax_rule_version" to taxInput.ruleVersion)
            add("evidence_review_status" to taxInput.reviewStatus.name)
            add("evidence_reviewed_at" to taxInput.reviewedAt)
            add("evidence_content_sha256" to taxInput.reviewedContentSha256)
            add("evidence_review_method" to taxInput.reviewMethod.name)
            add("evidence_attachment_id" to taxInput.attachmentId)
            // Assistant-driven sales carry the proof's action id and payload hashes instead of the
            // item label.
            if (assistantProof == null) add("item_label" to item)
            if (assistantProof != null) {
                add("assistant_action_id" to assistantProof.actionId)
                add("assistant_canonical_payload_hash" to assistantProof.canonicalPayloadHash)
                add("assistant_final_payload_hash" to assistantProof.finalPayloadHash)
            }
        }
        val envelope = MutationEnvelope(
            actionId, "POST_SALE", epoch.writerEpoch, epoch.datasetEpoch, CanonicalJson.obj(*fields.toTypedArray()),
            CanonicalJson.obj(), customer?.second,
        )
        // The payment id joins the enqueued ids only when a payment row was written.
        enqueue(envelope, listOf(documentId, receivableId) + listOfNotNull(paymentId)); return actionId
    }

}
