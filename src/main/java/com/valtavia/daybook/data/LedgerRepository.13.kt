package com.valtavia.daybook.data

class LedgerRepository(
    private val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot?,
    private val assistantCommitSnapshot: () -> AssistantActionCommitSnapshot?,
) {

    /**
     * Commits an assistant-proposed sale: checks the server-approved draft against the
     * final sale details, returns an existing commit when one matches, and otherwise
     * posts the sale and records its execution inside one write transaction.
     */
    suspend fun commitAssistantSale(
        authorization: AssistantActionAuthorization,
        amount: Long,
        received: Long,
        method: PaymentMethod?,
        customer: String,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        confirmationMethod: String,
    ): AssistantActionCommitResult = writeTransaction(
        listOf(
            "assistant-sale",
            authorization,
            amount,
            received,
            method,
            customer,
            evidence,
            businessDate,
            memo,
            tax,
            authorization.requiredConfirmationMethod(),
        )
    ) {
        val snapshot = assistantCommitSnapshot() ?: throw IllegalArgumentException(
            "로그인·기기 범위를 확인할 수 없어 AI 초안을 저장하지 않았습니다."
        )
        val runtime = snapshot.runtime
        val priorCommit = dao.assistantActionExecution(authorization.actionId)
        // An action that already committed may be replayed after its authorization expires; only a
        // first commit needs an unexpired authorization.
        authorization.validate(
            runtime = runtime,
            trustedNowMillis = snapshot.trustedNowMillis,
            requireUnexpired = priorCommit == null,
        )
        val requiredMethod = authorization.requiredConfirmationMethod()
        require(confirmationMethod == requiredMethod) {
            "서버가 승인한 AI 작업 확인 방식과 다릅니다."
        }
        require(authorization.actionType == "POST_SALE" && authorization.expectedVersions.isEmpty()) {
            "이 AI 매출 초안은 현재 저장 경로에서 지원하지 않습니다."
        }
        valid(amount)
        val canonicalDate = day(businessDate)
        val canonicalTax = tax.validated(amount, false)
        requireSupportedTaxDate(canonicalDate, canonicalTax.category.name)
        require(memo.length <= 2000)
        // Only fully paid sales with no customer are accepted, which is why the customer is passed
        // as null below.
        require(received == amount && method != null && customer.trim().isEmpty() &&
            authorization.draftPayload["customer_id"] == null
        ) { "AI 매출 초안은 전액 수납된 고객 미지정 거래만 지원합니다." }
        // Draft values are stored as strings, so amounts are compared in decimal text: an amount
        // of 15000 must match "15000".
        require(
            authorization.draftPayload["gross_amount"] == amount.toString() &&
                authorization.draftPayload["initial_receipt_amount"] == received.toString() &&
                authorization.draftPayload["business_date"] == canonicalDate &&
                authorization.draftPayload["payment_method"] == method.name
        ) { "검토한 매출 내용이 서버 초안과 달라 다시 확인해야 합니다." }
        // The memo is not part of the approved draft, so any non-blank memo needs a new draft.
        require(memo.trim().isEmpty()) {
            "메모를 바꾸면 새 AI 초안을 만들어 다시 확인해야 합니다."
        }
        require(
            requiredMethod != "VOICE_COMMAND" ||
                (evidence == EvidenceType.NONE && canonicalTax == TaxDetails())
        ) { "음성 직접 매출은 세금 미확인·증빙 없음 상태로만 저장할 수 있습니다." }
        val (finalJson, finalHash) = assistantFinalPayloadHash(
            assistantFinalFields(
                authorization,
                amount,
                received,
                method,
                null,
                evidence,
                canonicalDate,
                memo,
                canonicalTax,
                null,
                requiredMethod,
            )
        )
        // A matching earlier commit is returned before the write check and posting, so a retry
        // never posts the same sale twice.
        existingAssistantAction(authorization, finalJson, finalHash, requiredMethod)?.let { return@writeTransaction it }
        writeAllowed(snapshot)
        val proof = AssistantMutationProof(
            authorization.actionId,
            authorization.canonicalPayloadHash,
            finalHash,
        )
        val mutationId = postSaleLocked(
            amount,
            received,
            method,
            customer,
            evidence,
            canonicalDate,
            memo,
            canonicalTax,
            proof,
            snapshot.epochs,
        )
        // The execution record is written in the same transaction as the sale, so a later retry
        // finds it as the prior commit.
        dao.insertAssistantActionExecution(
            actionExecution(
                authorization,
                finalJson,
                finalHash,
                mutationId,
                snapshot.trustedNowMillis,
                requiredMethod,
            )
        )
        AssistantActionCommitResult(mutationId, replayed = false)
    }

}
