package com.valtavia.daybook.data

class LedgerRepository(
    private val dao: LedgerDao,
) {
    /**
     * Amounts become decimal strings, and a blank customer name or memo becomes null after
     * trimming. For example, amount 12000 gives "12000" and memo " " gives null.
     */
    private fun assistantFinalFields(
        authorization: AssistantActionAuthorization,
        amount: Long,
        received: Long?,
        method: PaymentMethod?,
        customer: String?,
        evidence: EvidenceType,
        businessDate: String,
        memo: String,
        tax: TaxDetails,
        bucket: ExpenseBucket?,
        confirmationMethod: String,
    ): Map<String, Any?> = mapOf(
        "action_id" to authorization.actionId,
        "type" to authorization.actionType,
        "gross_amount" to amount.toString(),
        "initial_receipt_amount" to received?.toString(),
        "payment_method" to method?.name,
        "customer_name" to customer?.trim()?.takeIf(String::isNotEmpty),
        "business_date" to businessDate,
        "memo" to memo.trim().takeIf(String::isNotEmpty),
        "expense_bucket" to bucket?.name,
        "evidence_type" to evidence.name,
        "tax_category" to tax.category.name,
        "supply_amount" to tax.supplyAmount?.toString(),
        "vat_amount" to tax.vatAmount?.toString(),
        "exempt_amount" to tax.exemptAmount?.toString(),
        "tax_rule_version" to tax.ruleVersion,
        "evidence_review_status" to tax.reviewStatus.name,
        "evidence_reviewed_at" to tax.reviewedAt,
        "evidence_content_sha256" to tax.reviewedContentSha256,
        "evidence_review_method" to tax.reviewMethod.name,
        "evidence_attachment_id" to tax.attachmentId,
        "deductibility" to tax.deductibility.name,
        "confirmation_method" to confirmationMethod,
    ) + if (authorization.isVoiceDirectAction) {
        // The key is present only for voice-direct actions, so identical inputs yield different
        // final payloads depending on that flag.
        mapOf("execution_policy" to "VOICE_DIRECT_V1")
    } else {
        emptyMap()
    }

    // Returns the earlier result when this action was already committed; a stored record
    // that differs in content or scope aborts the save.
    private suspend fun existingAssistantAction(
        authorization: AssistantActionAuthorization,
        finalPayloadJson: String,
        finalPayloadHash: String,
        confirmationMethod: String,
    ): AssistantActionCommitResult? {
        // Null means nothing has been recorded yet for this action id.
        val existing = dao.assistantActionExecution(authorization.actionId) ?: return null
        // Every stored field must match, including the evidence derived from the confirmation
        // method, all three epochs and the configuration version. A retry under any changed scope
        // or epoch throws IllegalArgumentException instead of reusing the old mutation.
        require(
            existing.requestId == authorization.requestId &&
                existing.actionType == authorization.actionType &&
                existing.canonicalPayloadHash == authorization.canonicalPayloadHash &&
                existing.canonicalPayloadJson == authorization.canonicalJson() &&
                existing.finalPayloadHash == finalPayloadHash &&
                existing.finalPayloadJson == finalPayloadJson &&
                existing.confirmationMethod == confirmationMethod &&
                existing.confirmationEvidence == confirmationMethod.assistantConfirmationEvidence() &&
                existing.shopId == authorization.scope.shopId &&
                existing.userId == authorization.scope.userId &&
                existing.deviceId == authorization.scope.deviceId &&
                existing.chatId == authorization.scope.chatId &&
                existing.writerEpoch == authorization.writerEpoch &&
                existing.datasetEpoch == authorization.datasetEpoch &&
                existing.authEpoch == authorization.authEpoch &&
                existing.configurationVersion == authorization.configurationVersion
        ) {
            "이미 확인한 AI 작업의 내용 또는 범위가 달라 저장을 중단했습니다."
        }
        // Reuses the mutation id recorded by the first commit rather than producing a new one.
        return AssistantActionCommitResult(existing.mutationId, true)
    }

    /**
     * Builds the record that existingAssistantAction later compares field by field, so the two
     * must set the same fields from the same sources.
     */
    private fun actionExecution(
        authorization: AssistantActionAuthorization,
        finalPayloadJson: String,
        finalPayloadHash: String,
        mutationId: String,
        confirmedAt: Long,
        confirmationMethod: String,
    ) = AssistantActionExecutionEntity(
        actionId = authorization.actionId,
        requestId = authorization.requestId,
        actionType = authorization.actionType,
        canonicalPayloadHash = authorization.canonicalPayloadHash,
        canonicalPayloadJson = authorization.canonicalJson(),
        finalPayloadHash = finalPayloadHash,
        finalPayloadJson = finalPayloadJson,
        mutationId = mutationId,
        confirmationMethod = confirmationMethod,
        confirmationEvidence = confirmationMethod.assistantConfirmationEvidence(),
        shopId = authorization.scope.shopId,
        userId = authorization.scope.userId,
        deviceId = authorization.scope.deviceId,
        chatId = authorization.scope.chatId,
        writerEpoch = authorization.writerEpoch,
        datasetEpoch = authorization.datasetEpoch,
        authEpoch = authorization.authEpoch,
        configurationVersion = authorization.configurationVersion,
        proposedAt = authorization.createdAt,
        expiresAt = authorization.expiresAt,
        confirmedAt = confirmedAt,
    )

    /**
     * Any method other than "VOICE_COMMAND", including an empty or unknown string, maps to
     * "VISUAL_REVIEW_V1".
     */
    private fun String.assistantConfirmationEvidence() =
        if (this == "VOICE_COMMAND") {
            "SIGNED_VOICE_DIRECT_V1"
        } else {
            "VISUAL_REVIEW_V1"
        }
}
