package com.valtavia.daybook.data

class LedgerRepository(
    private val dao: LedgerDao,
    private val epochs: () -> EpochSnapshot,
    private val assistantCommitSnapshot: () -> AssistantActionCommitSnapshot?,
) {
    suspend fun commitAssistantExpense(
        authorization: AssistantActionAuthorization,
        amount: Long,
        method: PaymentMethod,
        bucket: ExpenseBucket,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        confirmationMethod: String,
    ): AssistantActionCommitResult = writeTransaction(
        listOf("assistant-expense", authorization, amount, method, bucket, evidence, businessDate, memo, tax, authorization.requiredConfirmationMethod()),
    ) {
        val snapshot = assistantCommitSnapshot() ?: throw IllegalArgumentException("로그인·기기 범위를 확인할 수 없어 AI 초안을 저장하지 않았습니다.")
        // Whether this action already ran is passed to validation, so a repeat commit is validated
        // differently from a first one.
        val prior = dao.assistantActionExecution(authorization.actionId)
        authorization.validate(snapshot.runtime, snapshot.trustedNowMillis, prior == null)
        val requiredConfirmation = authorization.requiredConfirmationMethod()
        require(confirmationMethod == requiredConfirmation) { "서버가 승인한 AI 작업 확인 방식과 다릅니다." }
        require(authorization.actionType == "POST_EXPENSE" && authorization.expectedVersions.isEmpty()) { "이 AI 지출 초안은 현재 저장 경로에서 지원하지 않습니다." }
        valid(amount)
        val normalizedDate = day(businessDate)
        val validatedTax = tax.validated(amount, true)
        requireSupportedTaxDate(normalizedDate, validatedTax.category.name)
        require(memo.length <= 2_000)
        // Reviewed fields must equal the server draft's strings exactly, e.g. amount 12000 must
        // match "12000" and the date is compared after normalizing.
        require(
            authorization.draftPayload["gross_amount"] == amount.toString() &&
                authorization.draftPayload["business_date"] == normalizedDate &&
                authorization.draftPayload["payment_method"] == method.name &&
                authorization.draftPayload["expense_bucket"] == bucket.name &&
                authorization.draftPayload["deductibility"] == "UNREVIEWED",
        ) { "검토한 지출 내용이 서버 초안과 달라 다시 확인해야 합니다." }
        // Any non-blank memo is rejected, since the draft carries no memo to compare against.
        require(memo.trim().isEmpty()) { "메모를 바꾸면 새 AI 초안을 만들어 다시 확인해야 합니다." }
        if (requiredConfirmation == "VOICE_COMMAND") {
            require(evidence == EvidenceType.NONE && validatedTax == TaxDetails()) {
                "음성 직접 지출은 세금 미확인·증빙 없음·공제 미검토 상태로만 저장할 수 있습니다."
            }
        }
        val finalPayload = assistantFinalFields(
            authorization, amount, null, method, null, evidence, normalizedDate, memo, validatedTax, bucket,
            requiredConfirmation,
        )
        val (finalPayloadJson, finalPayloadHash) = assistantFinalPayloadHash(finalPayload)
        // A stored execution for this action and payload returns its earlier result here, so a
        // repeated commit does not post a second expense and skips the write-permission check
        // below.
        existingAssistantAction(authorization, finalPayloadJson, finalPayloadHash, requiredConfirmation)?.let { return@writeTransaction it }
        writeAllowed(snapshot)
        val mutation = postExpenseLocked(amount, method, bucket, evidence, normalizedDate, memo, validatedTax, AssistantMutationProof(authorization.actionId, authorization.canonicalPayloadHash, finalPayloadHash), snapshot.epochs)
        // The execution record is written in the same transaction as the expense it proves.
        dao.insertAssistantActionExecution(
            actionExecution(authorization, finalPayloadJson, finalPayloadHash, mutation, snapshot.trustedNowMillis, requiredConfirmation),
        )
        AssistantActionCommitResult(mutation, false)
    }
}
